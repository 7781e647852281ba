/*
 * Hosts the app's three-tab main screen and acts as the central EventBus subscriber that turns
 * app-wide events into network requests, dialogs and game download, unzip and install steps.
 * onCreate restores the saved device and user data into the singleton managers, builds the pager,
 * registers the two broadcast receivers and subscribes to the bus. Network results come back
 * through the listener fields and are handed to HandleResponse, which updates the shared managers.
 * The fields mCurOPGame, askDialog and mToast are shared across handlers: a pending game operation
 * is stored in mCurOPGame while storage permission is requested and replayed once it is granted.
 */
package com.valvavia.fmspeed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.mobstat.StatService;
import com.valvavia.fmspeed.Adapter.TabFragmentPagerAdapter;
import com.valvavia.fmspeed.BroadcastReceiver.AppStatusListener;
import com.valvavia.fmspeed.BroadcastReceiver.NetWorkListener;
import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Control.TabButton;
import com.valvavia.fmspeed.Downloader.TaskInfo;
import com.valvavia.fmspeed.EventBusData.InstallResult;
import com.valvavia.fmspeed.EventBusData.NetStatuInfo;
import com.valvavia.fmspeed.EventBusData.OPGame;
import com.valvavia.fmspeed.EventBusData.OpenActivity;
import com.valvavia.fmspeed.EventBusData.RefreshAppMenu;
import com.valvavia.fmspeed.EventBusData.RefreshWxToken;
import com.valvavia.fmspeed.EventBusData.RetryNetReq;
import com.valvavia.fmspeed.EventBusData.ShowDot;
import com.valvavia.fmspeed.EventBusData.SpeedingInfo;
import com.valvavia.fmspeed.EventBusData.SwitchPager;
import com.valvavia.fmspeed.EventBusData.UserGamesStatusChange;
import com.valvavia.fmspeed.EventBusData.UserTicked;
import com.valvavia.fmspeed.EventBusData.VersionInfo;
import com.valvavia.fmspeed.Install.InstallModal;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.GameOPManager;
import com.valvavia.fmspeed.Manager.ReportManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.ResponseModal.HandleResponse;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.UpdateModal.UpdateModal;
import com.valvavia.fmspeed.util.RomChecker;
import com.valvavia.fmspeed.util.SignUtil;
import com.valvavia.fmspeed.util.StatusBarUtils;
import com.valvavia.fmspeed.util.SystemUtil;
import com.valvavia.fmspeed.util.Utils;
import com.tencent.tauth.Tencent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements
        EasyPermissions.PermissionCallbacks{
    /**
     * Static flag that onCreate sets to true; nothing in this class sets it back to false.
     */
    public static boolean MAIN_IS_OK = false;
    /**
     * Persisted device id, loaded in onCreate and replaced by a random UUID when the stored value
     * is empty; it also serves as the second checkAuth argument for non-phone logins.
     */
    public static String DEVICE_ID = "";
    /**
     * Request code passed to EasyPermissions for the storage permissions and matched again in
     * onPermissionsGranted and onPermissionsDenied.
     */
    public static final int RW_PERMISSION_CODE = 32512;
    public static final int INSTALL_APK_PERMISSION_CODE = 32513;
    @BindView(R.id.tab_game)
    TabButton mTabGame;
    @BindView(R.id.tab_speed)
    TabButton mTabGameSpeed;
    @BindView(R.id.tab_user)
    TabButton mTabGameUser;

    @BindView(R.id.main_view_pager)
    ViewPager mViewPager;
    /**
     * Kept apart from mList because tab switching and back handling call hideWebview and
     * isInterruptBackPress on it directly.
     */
    GameFragment mGameFragment;
    /**
     * Pager pages in order; positions 0, 1 and 2 must stay in step with the tab mapping in
     * SwitchTab and onPageSelected.
     */
    List<Fragment> mList = new ArrayList<>();
    TabFragmentPagerAdapter mFragmetPageAdapter = null;
    NetWorkPresenter mPresenter;
    /**
     * Created in onCreate and created again lazily before each install or unzip, so the install
     * paths never work on a null instance.
     */
    InstallModal    mInstallModal;
    /**
     * Both receivers are created with the activity so that onDestroy can unregister the exact same
     * instances that onCreate registered.
     */
    NetWorkListener mNetWorkListener = new NetWorkListener();
    AppStatusListener mAppStatusListener = new AppStatusListener();
    /**
     * Handle of the repeating login check; while it is non-null OnUserStatusChange will not start
     * a second timer.
     */
    Disposable  mDisposableCheckAuth;
    private boolean mWebSetDot = false;
    /**
     * Game operation waiting on storage permission; OPGAME_TYPE_REFRESH events and
     * onPermissionsGranted replay it.
     */
    OPGame          mCurOPGame;
    /**
     * One dialog reused by every message path, so a later message overwrites the title, text and
     * listeners of the one currently shown.
     */
    AskDialog askDialog;
    /**
     * Single toast reused by showToastMsg so a new message replaces the current text rather than
     * queueing another toast.
     */
    Toast   mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("VpnModule", "MainActivity onCreate");
        Log.i("VpnModule", "App Sign:"+ SignUtil.getPackageSign(this));
        // On system version 17 or lower a blocking notice is shown, and its button ends the
        // process; setup still runs underneath until the button is pressed.
        if (SystemUtil.getSystemVersionCode()<=17){
            showMsg(false, "温馨提示","", "确定", "由于系统版本过低,加速器暂不支持。\r\n请升级至Android4.2以上", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();
                    System.exit(0);

                }
            },null);
        }
        // Set before any view or manager setup, so the flag is already true even while the
        // low-version notice is on screen.
        MAIN_IS_OK =true;
        // Hands the app channel to the StatService analytics library before starting it, so the
        // session is tagged with that channel.
        StatService.setAppChannel(this, ConfigManager.getIns().getAppFullChannel(), true);
        StatService.start(this);
        StatusBarUtils.setWindowStatusBarColor(this,R.color.mainThem);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // The sticky handlers run inside register() and use mPresenter, so it is made first.
        mPresenter = new NetWorkPresenter(false);
        EventBus.getDefault().register(this);
        ConfigManager configManager = ConfigManager.getIns();
        //设备id
        DEVICE_ID = configManager.getDeviceId();
        // Only an empty stored id triggers a new UUID, so the same id survives restarts once it
        // has been saved.
        if(TextUtils.isEmpty(DEVICE_ID)){
            DEVICE_ID = UUID.randomUUID().toString();
            configManager.setDeviceId(DEVICE_ID);
        }
        mInstallModal = new InstallModal(this);

        //用户信息
        UserDataManager.getIns().setLoginType(configManager.getLoginType());
        // Restores phone, auth code and user id from the saved config; OnUserStatusChange later
        // reads these through the manager when it checks login.
        UserDataManager.getIns().setUserInfo(configManager.getUserPhone(),
                configManager.getUserAuthCode(),
                configManager.getUserId());
        UserDataManager.getIns().setNickName(configManager.getNickName());
        // The second argument is true for every login type other than LOGIN_TYPE_PHONE.
        UserDataManager.getIns().setUserIcon(configManager.getUserIcon() ,(configManager.getLoginType() != UserDataManager.LoginType.LOGIN_TYPE_PHONE));

        SpeedX.getIns().CreateSpeedControl(this);
        Tencent.setIsPermissionGranted(true);
        // Because this activity is already registered, posting the sticky event runs
        // OnRefreshWxToken right away, which refreshes the token only when a refresh token was
        // saved.
        if(UserDataManager.getIns().getLoginType() == UserDataManager.LoginType.LOGIN_TYPE_WX){
            EventBus.getDefault().postSticky(new RefreshWxToken());
        }
        // The version event is posted only when the package info lookup succeeds; a null result
        // skips it quietly.
        PackageInfo info = Utils.getPackageInfo(RocketApp.getAppContext());
        if(info != null) {
            EventBus.getDefault().postSticky(new VersionInfo(info.versionCode, info.versionName, "", false));
        }
        UpdateModal.checkVersion(configManager.isCheckVersion(),getFragmentManager(),false,false,!configManager.isCheckVersion());

        // Three pages are built: game, speed, user.
        mGameFragment = new GameFragment();
        mList.add(mGameFragment);
        mList.add(new SpeedFragment());
        mList.add(new UserFragment());
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen reaches the resumed
        // state; the others stay started.
        mFragmetPageAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager(),FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,mList);
        mViewPager.setAdapter(mFragmetPageAdapter);
        // A limit of 3 with only three pages keeps every fragment alive, so switching tabs never
        // destroys the game page's web view.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setCurrentItem(0);

        // Listens for app installs, updates and removals so the game list can follow changes made
        // by the system installer.
        IntentFilter appStatusReceiver = new IntentFilter();
        appStatusReceiver.addAction(Intent.ACTION_PACKAGE_ADDED);
        appStatusReceiver.addAction(Intent.ACTION_PACKAGE_CHANGED);
        appStatusReceiver.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
        // match none of them.
        appStatusReceiver.addDataScheme("package");
        registerReceiver(mAppStatusListener, appStatusReceiver);

        IntentFilter netWorkState = new IntentFilter();
        netWorkState.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetWorkListener,netWorkState);

        // Storage permission is asked for at startup only when the launching intent carries the
        // check_permission extra.
        if (getIntent().hasExtra("check_permission")){
            String[] strPerms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!EasyPermissions.hasPermissions(MainActivity.this, strPerms)) {
                EasyPermissions.requestPermissions(MainActivity.this,"请求获取用户读写权限",RW_PERMISSION_CODE, strPerms);
            }
        }
        SpeedX.getIns();
        mTabGameUser.setShowDot(false);
        // Handled by OnRefreshAppMenu in this same activity, which asks the server for the app
        // menu.
        EventBus.getDefault().post(new RefreshAppMenu());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates installing states each time the activity comes back to the foreground, for
        // example after the system installer or the unknown-sources settings screen closes.
        GameDataManager.getIns().updateInstallingStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("VpnModule", "MainActivity onDestroy");
        // Undoes everything onCreate registered, keeping each subscription and receiver paired
        // with its registration.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mNetWorkListener);
        unregisterReceiver(mAppStatusListener);
        // The login check timer started in OnUserStatusChange.
        if(mDisposableCheckAuth != null)
            mDisposableCheckAuth.dispose();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
    }

    /**
     * Result of the periodic checkAuth request sent by the timer in OnUserStatusChange.
     */
    private INetWork.INetWorkListener OnCheckAuth = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, Map<String, Object> extraData) {
            Log.i("kcc", "onCheckAuthResponse->" + resp);
            HandleResponse.handleCheckAuth(resp, extraData, new HandleResponse.ITipMsg() {
                @Override
                public void onException(String msg) {
                    Log.i("User", "CheckAuth exception:"+msg);
                }

                @Override
                public void onRespErr(String errMsg) {
                    // An error from the server counts as losing the session: UserTicked is posted,
                    // the user is logged out and a dialog that cannot be dismissed by an outside
                    // tap tells them why.
                    if (null == askDialog) {
                        askDialog = new AskDialog(MainActivity.this);
                    }
                    EventBus.getDefault().post(new UserTicked());
                    UserDataManager.getIns().logout();
                    askDialog.setCanceledOnTouchOutside(false);
                    askDialog.setTitle("账户异常提醒");
                    askDialog.setPositiveText("确定");
                    askDialog.showNegativeButton(false);
                    askDialog.setMessage(errMsg);
                    askDialog.show();
                    // The listener is set after show(), and pressing the button opens the login
                    // screen.
                    askDialog.setPositiveClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        }
                    });
                }

                @Override
                public void onRespOk() {
                    // A successful check fetches user info only while no user ticket is stored, so
                    // repeated checks do not fetch it again.
                    if (TextUtils.isEmpty(UserDataManager.getIns().getUserTicket())) {
                        mPresenter.getUserInfo(UserDataManager.getIns().getChannelID(),
                                UserDataManager.getIns().getUserId(),onGetUserInfo);
                    }
                }

            });
        }
    };

    /**
     * Parses the user info reply through HandleResponse with no message callback, so failures show
     * nothing to the user.
     */
    private INetWork.INetWorkListener onGetUserInfo = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, Map<String, Object> extraData) {
            Log.i("kcc", "onGetUserInfo->" + resp);
            HandleResponse.handleUserAuthInfo(resp, extraData,null);
        }
    };

    private INetWork.INetWorkListener onGetGuideText = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, Map<String, Object> extraData) {
            Log.i("kcc", "onGetGuideText->" + resp);
            HandleResponse.handleGetGuideText(resp,extraData,null);
        }
    };

    /**
     * Handles the full game list; after it loads, the top list is fetched only if it is still
     * empty.
     */
    private INetWork.INetWorkListener onGetGameListListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, final Map<String, Object> extraData) {
            Log.i("kcc", "onGameListResponse->" + resp);
            HandleResponse.handleGameList(false,resp, extraData, new HandleResponse.ITipMsg() {
                @Override
                public void onException(String msg) {

                }

                @Override
                public void onRespErr(String errMsg) {

                }

                @Override
                public void onRespOk() {
                    // Together with OnNetStatusChanged and the retry handler, this guard keeps the
                    // top list from being requested while one is already loaded.
                    if(GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_TOP)){
                        mPresenter.getGameTop10List(10,onGetGameListTop10Listener);
                    }
                }
            });
        }
    };

    private INetWork.INetWorkListener onGameFreeIdsListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, final Map<String, Object> extraData) {
            Log.i("kcc", "onGameFreeIdsListener->" + resp);
            HandleResponse.handleGameFreeIds(resp, extraData, null);
        }
    };


    private INetWork.INetWorkListener onGetAppMenuListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, final Map<String, Object> extraData) {
            Log.i("kcc", "onGetAppMenuListener->" + resp);
            HandleResponse.handleAppMenu(resp, extraData,null);
        }
    };

    /**
     * Result of managerTimeStatus sent from OnRetryGetUserInfo, which puts isFrozen into the extra
     * data so this reply can pick pause or start wording.
     */
    private INetWork.INetWorkListener onMagTimeStatusListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, Map<String, Object> extraData) {
            Log.i("kcc", "onMagTimeStatusListener->" + resp);
            // true means the request paused the user's time, false means it resumed it; each toast
            // message below is chosen by this flag.
            boolean isFrozen = (boolean) extraData.get("isFrozen");
            HandleResponse.handleUserAuthInfo(resp, extraData, new HandleResponse.ITipMsg() {
                @Override
                public void onException(String msg) {
                    if(isFrozen){
                        showToastMsg("暂停时长异常:"+msg);
                    }else{
                        showToastMsg("开始时长异常:"+msg);
                    }
                }

                @Override
                public void onRespErr(String errMsg) {
                    showToastMsg(errMsg);
                }

                @Override
                public void onRespOk() {
                    if(isFrozen){
                        showToastMsg("暂停时长成功");
                    }else{
                        showToastMsg("开始时长成功");
                    }
                }
            });
        }
    };

    private INetWork.INetWorkListener onUploadRecoredListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, final Map<String, Object> extraData) {
            Log.i("kcc", "onUploadRecoredListener->" + resp);
        }
    };

    /**
     * Updates the user icon from headimgurl, but only when the reply also holds a nickname; a
     * reply without one changes nothing.
     */
    private INetWork.INetWorkListener onWxGetUserInfoListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, final Map<String, Object> extraData) {
            Log.i("kcc", "onWxGetUserInfoListener->" + resp);
            try {
                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.has("nickname")) {
                    String headurl = jsonObject.getString("headimgurl");
                    UserDataManager.getIns().setUserIcon(headurl, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reply to refreshWxAccessToken from OnRefreshWxToken.
     */
    private INetWork.INetWorkListener onRefreshWxAccessTokenListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, final Map<String, Object> extraData) {
            // the response carries access and refresh tokens, so it is not logged
            Log.i("kcc", "onRefreshWxAccessTokenListener");
            try {
                String openid;
                JSONObject jsonObject = new JSONObject(resp);
                // The new access and refresh tokens are saved before the user info request so
                // later refreshes use the new refresh token; a reply without access_token is
                // ignored.
                if (jsonObject.has("access_token")) {
                    String accesstoken = jsonObject.getString("access_token");
                    String refreshtoken = jsonObject.getString("refresh_token");
                    openid = jsonObject.getString("openid");
                    ConfigManager.getIns().setAccessToken(accesstoken);
                    ConfigManager.getIns().setWxRefreshToken(refreshtoken);
                    // The new access token and the openid go on to fetch user info, which
                    // onWxGetUserInfoListener handles.
                    mPresenter.getWxUserInfo(openid, accesstoken,onWxGetUserInfoListener);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Saves the top list; its three callbacks take no further action.
     */
    private INetWork.INetWorkListener onGetGameListTop10Listener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, final Map<String, Object> extraData) {
            Log.i("kcc", "onGetGameListTop10Listener->" + resp);
            HandleResponse.handleGameList(true,resp,extraData, new HandleResponse.ITipMsg() {
                @Override
                public void onException(String msg) {

                }

                @Override
                public void onRespErr(String errMsg) {

                }

                @Override
                public void onRespOk() {

                }
            });
        }
    };


    /**
     * Turns the account status code into a message, reached when showMsg gets an error whose text
     * holds the unknown-error marker.
     */
    private INetWork.INetWorkListener onQueryAcountStatus = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String resp, Map<String, Object> extraData) {
            Log.i("kcc", "onQueryAcountStatus->" + resp);
            // Stays the unknown-error text when the JSON fails to parse, has no code, or the code
            // is 2.
            String str = "未知错误";
            try {
                JSONObject json = new JSONObject(resp);
                if(json.has("code")){
                    int code = json.getInt("code");
                    switch (code) {
                        case 0:
                            str = "时长不足";
                            break;
                        case 1:
                            str = "在其他机器登录";
                            break;
                        case 2:
                            break;
                        case 3:
                            str = "线路异常,请重新加速";
                            break;
                        case 4:
                            str = "时长有效期到期";
                            break;
                        case 5:
                            str = "游戏限免到期或时长不足";
                            break;
                        // Any code outside 0 to 5 shows the server's own msg field; for example
                        // code 7 with msg "x" shows "x".
                        default:
                            str = json.getString("msg");
                            break;
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            // isError is false here, so showMsg opens the dialog right away instead of calling
            // queryAccountState again, which keeps this path from looping.
            showErrorMsgAndFinish(false,str,null);
        }
    };


    /**
     * Tab buttons are bound by ButterKnife; each click is first reported with the tab's text and
     * then routed to SwitchTab.
     */
    @OnClick({R.id.tab_game, R.id.tab_speed, R.id.tab_user})
    public void onClick(View view) {
        if(view instanceof TabButton){
            ReportManager.reportAppClick(this,view,((TabButton) view).getText());
        }
        switch (view.getId()) {
            case R.id.tab_game:
            case R.id.tab_speed:
            case R.id.tab_user:
                SwitchTab(view);
        }
    }

    /**
     * Maps a page index to its tab button; indexes other than 0, 1 and 2 are ignored.
     */
    public void onPageSelected(int position){
        switch (position){
            case 0:
                SwitchTab(mTabGame);
                break;
            case 1:
                SwitchTab(mTabGameSpeed);
                break;
            case 2:
                SwitchTab(mTabGameUser);
                break;
        }
    }

    /**
     * Exactly one tab ends up checked, the one matching tabview; any view that is not the game or
     * speed tab falls into the user-tab branch.
     */
    private void SwitchTab(View tabview){
        mTabGame.setCheck(tabview==mTabGame);
        mTabGameSpeed.setCheck(tabview==mTabGameSpeed);
        mTabGameUser.setCheck(tabview==mTabGameUser);
        // Leaving the game page hides its web view; choosing the game tab leaves the web view as
        // it is.
        if (tabview==mTabGame){
            mViewPager.setCurrentItem(0);
        }
        else if (tabview==mTabGameSpeed){
            mViewPager.setCurrentItem(1);
            mGameFragment.hideWebview();
        }
        else{
            mViewPager.setCurrentItem(2);
            mGameFragment.hideWebview();
        }
    }

    /**
     * Lets other parts of the app switch tabs by posting SwitchPager with a page number.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSwitchPager(SwitchPager pager){
        onPageSelected(pager.getPageNo());
    }

    /**
     * Shows or hides the user tab's dot on request and sets mWebSetDot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnShowDot(ShowDot dot){
        mWebSetDot = true;
        mTabGameUser.setShowDot(dot.isShow());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnRefreshAppMenu(RefreshAppMenu menu){
        mPresenter.getAppMenu(onGetAppMenuListener);
    }
    /**
     * Shows one OK button; pressing it opens gotoCls when that is non-null. The activity itself is
     * never finished here.
     */
    void showErrorMsgAndFinish(boolean isError,String msg,final Class<?> gotoCls){
        showMsg(isError,"", "" , "确定", msg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gotoCls!=null) {
                    startActivity(new Intent(MainActivity.this, gotoCls));

                }
            }
        }, null);
    }

    /**
     * Same as the shorter overload but adds a negative button with the given text, whose listener
     * does nothing.
     */
    void showErrorMsgAndFinish(final boolean isError,String negtivetext,String msg, final Class<?> gotoCls){
        showMsg(isError,"",negtivetext, "确定", msg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gotoCls!=null) {
                    startActivity(new Intent(MainActivity.this, gotoCls));
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Either queries the account status or fills and shows the shared dialog; the dialog path
     * cannot be dismissed with back or an outside tap.
     */
    void showMsg(boolean isError,String title,String negativeText,String postiveText,String msg,View.OnClickListener postiveListener,View.OnClickListener negativeListener){

        // An error message holding the unknown-error marker is not shown as is; the account status
        // is asked for and onQueryAcountStatus shows a clearer message instead.
        if (isError&&msg.contains("未知错误")) {
            mPresenter.queryAccountState(UserDataManager.getIns().getChannelID(),onQueryAcountStatus);
        } else {
            if(null == askDialog){
                askDialog = new AskDialog(this);
            }
            askDialog.setTitle(title);
            askDialog.setMessage(msg);
            // An empty negative text hides the negative button, so single-button dialogs pass ""
            // here.
            if(TextUtils.isEmpty(negativeText)){
                askDialog.showNegativeButton(false);
            }else{
                askDialog.setNegativeText(negativeText);
                askDialog.showNegativeButton(true);
            }
            askDialog.setCanceledOnTouchOutside(false);
            askDialog.setCancelable(false);
            askDialog.setPositiveText(postiveText);
            askDialog.setPositiveClickListener(postiveListener);
            askDialog.setNegativeClickListener(negativeListener);
            askDialog.show();
        }
    }


    /**
     * Runs a game download, unzip or install, or replays a pending one, after checking the
     * install-sources and storage permissions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnOpGame(OPGame opGame){
        // f stays 0 when RELEASE is not a plain number: "11" parses to 11.0, but "8.1.0" throws
        // and leaves 0, so the check below is skipped for it.
        float f = 0;
        String verStr = android.os.Build.VERSION.RELEASE;
        try{
            //系统版本号
            f = Float.parseFloat(verStr);
        }catch(Exception e){
            e.printStackTrace();
        }
        // On release 11 or newer, any operation is stopped until unknown-source installs are
        // allowed; the game's force-update flag is set back to its original value and the user is
        // sent to settings.
        if(f >= 11 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(!isHasInstallPermissionWithO(opGame.ctx == null?this:opGame.ctx)){
                startInstallPermissionSettingActivity(opGame.ctx == null?this:opGame.ctx);
                GameDataManager.GameItem item = GameDataManager.getIns().getByGameID(opGame.nGameId,true);
                if(item != null)
                    item.isForceUpdate = item.isForceUpdateOrigin;
                return;
            }
        }

        // Operations posted without an activity run in the context of this activity, which is also
        // used for the permission request and settings screens.
        if(opGame.ctx == null){
            opGame.ctx = MainActivity.this;
        }
        String[] strPerms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without storage access, a real operation is saved in mCurOPGame and replayed from
        // onPermissionsGranted; a refresh never overwrites the saved operation.
        if (!EasyPermissions.hasPermissions(MainActivity.this, strPerms)) {
            if(!opGame.opGameType.equals(OPGame.OpGameType.OPGAME_TYPE_REFRESH))
                mCurOPGame = opGame;
            EasyPermissions.requestPermissions(opGame.ctx,"请求获取用户读写权限",RW_PERMISSION_CODE, strPerms);
        }else{
            // A refresh carries no work of its own: it swaps in the saved operation, or returns
            // when none is saved.
            if(opGame.opGameType.equals(OPGame.OpGameType.OPGAME_TYPE_REFRESH)){
                opGame = mCurOPGame;
                if(opGame == null)
                    return;
            }
            // Install needs the unknown-sources permission on Android O and newer; without it the
            // user is sent to settings and nothing is installed.
            if(opGame.opGameType == OPGame.OpGameType.OPGAME_TYPE_INSTALL) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isHasInstallPermissionWithO(opGame.ctx)){
                    startInstallPermissionSettingActivity(opGame.ctx);
                    return;
                }
                if(mInstallModal == null){
                    mInstallModal = new InstallModal(MainActivity.this);
                }
                // A true result from installApk shows an installing toast; false re-evaluates
                // installing states so the game does not appear stuck.
                if(mInstallModal.installApk(opGame.nGameId,opGame.sPath,true)){
                    showToastMsg("安装中...");
                }else{
                    GameDataManager.getIns().updateInstallingStatus();
                }
            }else if(opGame.opGameType == OPGame.OpGameType.OPGAME_TYPE_UNZIP){
                GameDataManager.GameItem gameItem = GameDataManager.getIns().getByGameID(opGame.nGameId, true);
                if (gameItem != null) {
                    // Only paths ending in "xapk" (any case) are really unpacked, by installApk
                    // with false; on failure the game falls back to downloaded and a failing
                    // InstallResult with code -1 is posted.
                    if(opGame.sPath.toLowerCase().endsWith("xapk")){
                        gameItem.setGameStatus(GameDataManager.GAME_STATUS_UNZIPING);
                        gameItem.unzipStatus = GameDataManager.EUnzipStatus.E_UNZIP_STATUS_ING;
                        if(mInstallModal == null){
                            mInstallModal = new InstallModal(MainActivity.this);
                        }
                        if(!mInstallModal.installApk(opGame.nGameId,opGame.sPath,false)){
                            gameItem.setGameStatus(GameDataManager.GAME_STATUS_DOWNLOADED);
                            gameItem.unzipStatus = GameDataManager.EUnzipStatus.E_UNZIP_STATUS_FAILED;
                            EventBus.getDefault().post(new InstallResult(opGame.nGameId,-1,""));
                        }
                    }else{
                        // Any other file has nothing to unpack, so success is posted at once and
                        // OnInstallResult moves the game on from unzipping.
                        gameItem.setGameStatus(GameDataManager.GAME_STATUS_UNZIPING);
                        gameItem.unzipStatus = GameDataManager.EUnzipStatus.E_UNZIP_STATUS_OK;
                        EventBus.getDefault().post(new InstallResult(opGame.nGameId, 0,"ok"));
                    }
                    // Runs after any InstallResult posted above has been handled, because a
                    // MAIN-mode post from the main thread is delivered before post returns.
                    GameOPManager.NotifyGameStatusChange(gameItem.game_id);
                }
            }else if(opGame.opGameType == OPGame.OpGameType.OPGAME_TYPE_DOWNLOAD){

                // Starts the download through SpeedX: 0 marks the game downloading, 1 marks it
                // waiting, and any other value leaves its status unchanged.
                GameDataManager.GameItem gameItem = GameDataManager.getIns().getByGameID(opGame.nGameId, true);
                if(gameItem != null) {
                    int ret = SpeedX.getIns().DoDownload(SpeedX.SPEEDX_OPTYPE_START, gameItem.game_id, gameItem.getName(), gameItem.resourceUrl);
                    if(ret == 0){
                        gameItem.setGameStatus(GameDataManager.GAME_STATUS_DOWNLOADING);
                        GameOPManager.NotifyGameStatusChange(gameItem.game_id);
                    }else if(ret == 1){
                        gameItem.setGameStatus(GameDataManager.GAME_STATUS_WAIT);
                        GameOPManager.NotifyGameStatusChange(gameItem.game_id);
                    }
                }
            }
        }
    }

    /**
     * Applies an unzip or install result to the game item, and for auto-install games goes
     * straight on to an install request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnInstallResult(InstallResult result){
        GameDataManager.GameItem gameItem = GameDataManager.getIns().getByGameID(result.gameid,true);
        if(gameItem != null){
            // errcode 0 means success; any other value, for example -1 from a failed xapk unpack,
            // marks the unzip as failed.
            gameItem.unzipStatus = (result.errcode == 0?GameDataManager.EUnzipStatus.E_UNZIP_STATUS_OK:GameDataManager.EUnzipStatus.E_UNZIP_STATUS_FAILED);
            // Status moves only for a game still unzipping: success gives unzipped, failure goes
            // back to downloaded.
            if(gameItem.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPING){
                gameItem.setGameStatus(result.errcode == 0?GameDataManager.GAME_STATUS_UNZIPED : GameDataManager.GAME_STATUS_DOWNLOADED);
                // Auto-install games that just finished unzipping are marked installing and an
                // install OPGame is posted using the downloader task's id and path; with no task
                // info nothing is posted.
                if(gameItem.isAutoInstall && gameItem.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPED){
                    TaskInfo taskInfo = SpeedX.getIns().getTaskInfo(gameItem.game_id,gameItem.getName(),gameItem.resourceUrl);
                    if(taskInfo != null) {
                        gameItem.setGameStatus(GameDataManager.GAME_STATUS_INSTALLING );
                        EventBus.getDefault().post(new OPGame(MainActivity.this,taskInfo.nID,taskInfo.sPath,OPGame.OpGameType.OPGAME_TYPE_INSTALL));
                    }
                }
            }

            // The changed game id is sent in a UserGamesStatusChange with 1 as its second
            // argument.
            List<Integer> ids = new ArrayList<>();
            ids.add(result.gameid);
            if(!ids.isEmpty()){
                EventBus.getDefault().post(new UserGamesStatusChange(ids,1));
            }
        }
        // A failure shows the server text only when it is non-empty, and in every failing case
        // installing states are refreshed.
        if(result.errcode != 0){
            if(!TextUtils.isEmpty(result.errmsg))
                showToastMsg(result.errmsg);
            GameDataManager.getIns().updateInstallingStatus();
        }
    }

    /**
     * Only "pay" and "login" are handled; any other name does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnOpenActitivy(OpenActivity openActivity){
        // Payment needs a login; without one a dialog explains this and its button opens the login
        // screen.
        if(openActivity.activityName.equals("pay")){
            if(UserDataManager.getIns().isLogin()){
                startActivity(new Intent(MainActivity.this, PayActivity.class));
            } else {
                showErrorMsgAndFinish(false,"请登录以后再充值",LoginActivity.class);
            }
        }else if(openActivity.activityName.equals("login")){
            if(!UserDataManager.getIns().isLogin()){
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        }
    }

    /**
     * Repeats a failed or pending request of the given kind, each guarded so data that is already
     * loaded is not fetched again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnRetryGetUserInfo(RetryNetReq req){
        switch (req.getTryType()){
            case ERTY_REQ_GETAUTH:
                if(UserDataManager.getIns().isLogin())
                    mPresenter.getUserInfo(UserDataManager.getIns().getChannelID(), UserDataManager.getIns().getUserId(),onGetUserInfo);
                break;
            case ERTY_REQ_GETGAMELIST:
                if(GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL)) {
                    mPresenter.getGameList(UserDataManager.getIns().getChannelID(), onGetGameListListener);
                }
                break;
            // The top list is fetched only after the full list exists and while the top list is
            // still empty, the same rule onGetGameListListener applies.
            case ERTY_REQ_GETTOPGAMELIST:
                if(!GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL)
                        && GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_TOP)){
                    mPresenter.getGameTop10List(10,onGetGameListTop10Listener);
                }
                break;
            case ERTY_REQ_GETGUIDE:
                if(mPresenter != null && TextUtils.isEmpty(ConfigManager.mGuidText)){
                        mPresenter.getModelGuideText(UserDataManager.getIns().getChannelID(), RomChecker.GetRomName(),onGetGuideText);
                }
                break;
            // The pause or resume flag is read from the request parameters; a request without
            // isFrozen is dropped.
            case ERTY_REQ_MAGTIMESTATUS:
                if(mPresenter != null) {
                    HashMap<Object, Object> extrData = req.getReqParams();
                    if(extrData != null && extrData.containsKey("isFrozen")) {
                        boolean isFrozen = (boolean) extrData.get("isFrozen");
                        mPresenter.managerTimeStatus(isFrozen, onMagTimeStatusListener);
                    }
                }
                break;
            // Free-game ids are refreshed only once the full game list has loaded.
            case ERTY_REQ_REFRESHGAMEFREEIDS:
                if(mPresenter != null && !GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL)) {
                    mPresenter.getGameFreeIds(onGameFreeIdsListener);
                }
                break;
        }
    }

    /**
     * Sticky, so the last network state is delivered as soon as onCreate registers, which is why
     * mPresenter must already exist then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void OnNetStatusChanged(NetStatuInfo info){
        // The guide text is requested whenever it is still empty, even if the network is reported
        // as unavailable.
        if(mPresenter != null && TextUtils.isEmpty(ConfigManager.mGuidText)){
            mPresenter.getModelGuideText(UserDataManager.getIns().getChannelID(),RomChecker.GetRomName(),onGetGuideText);
        }

        // Within one call these two branches exclude each other: an empty full list loads it, and
        // a loaded full list loads an empty top list.
        if(info.isNetAvaible() && GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL)) {
            mPresenter.getGameList(UserDataManager.getIns().getChannelID(), onGetGameListListener);
        }

        if(info.isNetAvaible() && !GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL)
                && GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_TOP)){
            mPresenter.getGameTop10List(10,onGetGameListTop10Listener);
        }
    }

    /**
     * Sticky handler: with no saved refresh token nothing is sent, so the stored tokens stay as
     * they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void OnRefreshWxToken(RefreshWxToken reftoken){
        String refreshToken = ConfigManager.getIns().getWxRefreshToken();
        if(!TextUtils.isEmpty(refreshToken)){
            mPresenter.refreshWxAccessToken("YOUR_WX_APP_ID", refreshToken, onRefreshWxAccessTokenListener);
        }
    }

    /**
     * Sticky handler for the user manager itself; every user state change reaches it, and a
     * logged-in state starts the login check timer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void OnUserStatusChange(final UserDataManager userDataManager){
        if(userDataManager.isLogin()){
            if(mDisposableCheckAuth == null){
                // The first tick fires at once and then every 3 minutes on the main thread; the
                // timer keeps running after logout, and each tick sends checkAuth only while still
                // logged in.
                mDisposableCheckAuth = Observable.interval(0,3, TimeUnit.MINUTES).
                        observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if(UserDataManager.getIns().isLogin()) {
                            // Phone logins send phone, auth code and user id from the manager
                            // captured by the first event; other logins send the unionid and
                            // device id, and send nothing while the unionid is empty.
                            if(UserDataManager.getIns().getLoginType() == UserDataManager.LoginType.LOGIN_TYPE_PHONE){
                                mPresenter.checkAuth( userDataManager.getUserPhone(),
                                        userDataManager.getUserAuthCode(),userDataManager.getUserId(), OnCheckAuth);
                            }else {
                                if(!TextUtils.isEmpty(ConfigManager.getIns().getUnionid())){
                                    mPresenter.checkAuth( ConfigManager.getIns().getUnionid(),
                                            ConfigManager.getIns().getDeviceId(),userDataManager.getUserId(), OnCheckAuth);
                                }
                            }
                        }

                    }
                });
            }
        }
        // A login record is uploaded only when testsetReport() is true and the user is logged in;
        // its reply is only logged.
        if(userDataManager.testsetReport() && userDataManager.isLogin()){
            mPresenter.uploadRecord(UserDataManager.getIns().getChannelID(),"login",
                    UserDataManager.getIns().getUserId(), onUploadRecoredListener);
        }
    }

    /**
     * Turns speed-service status codes into messages; each event is handled once, claimed by
     * writing this class's name into handleModal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSpeedingInfo(SpeedingInfo info){
        Log.i("VpnInfo", String.format("type:%d,value:%d,info:%s",info.ntype,info.nvalue,info.info));
        if(!TextUtils.isEmpty(info.handleModal)){     //已经处理了这个事件
            return;
        }
        info.handleModal = "MainActivity";
        // Branches are tested in order, so earlier ones win: ntype 1 or 3 with nvalue 3 opens pay,
        // and with nvalue 5 or 6 logs out and opens login.
        if((info.ntype == 1 || info.ntype == 3)
                && (info.nvalue == 3)){
            showErrorMsgAndFinish(true,"时长不足，请充值",PayActivity.class);
        }else if((info.ntype == 1 || info.ntype == 3)
                && (info.nvalue == 5 || info.nvalue == 6)){
            UserDataManager.getIns().logout();
            showErrorMsgAndFinish(true,info.info,LoginActivity.class);
        }else if(info.ntype == 1 && (info.nvalue != 0)){
            showErrorMsgAndFinish(true,info.info,null);
        }else if((info.ntype == 1 && (info.nvalue == 0))
                || (info.ntype == 3 && (info.nvalue == 1))){
            //无需处理
        }else if(info.ntype >= 3){
            // Reached for ntype 3 with nvalues not caught above, and for any ntype above 3; for
            // example ntype 4 with nvalue 0 still shows info.info. ntype 2 shows a message only
            // for a non-zero nvalue, and ntype 0 or below shows nothing.
            showErrorMsgAndFinish(true,info.info,null);
        }else if(info.ntype == 2 && (info.nvalue != 0)){
            showErrorMsgAndFinish(true,info.info,null);
        }
    }


    /**
     * Back never finishes this activity; it only moves the task to the background, unless the game
     * page claims the press.
     */
    @Override
    public void onBackPressed() {
        // On the game page the fragment answers through a callback, so whether the task is
        // backgrounded is decided there; for example its web view can take the press.
        if(mViewPager != null && mViewPager.getCurrentItem() == 0) {
            mGameFragment.isInterruptBackPress(new GameFragment.IPressBackInterrupt() {
                @Override
                public void onInterrupt(boolean isInterrupt) {
                    if(isInterrupt)
                        return;
                    moveTaskToBack(true);
                }
            });
        }else{
            moveTaskToBack(true);
        }
    }

    /**
     * Replays the operation saved in mCurOPGame once storage access is granted; only install and
     * download are handled here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if(requestCode == RW_PERMISSION_CODE){
            OPGame opGame = mCurOPGame;
            if(opGame == null)
                return;

            // Uses the same install-sources check and installApk call as the install path in
            // OnOpGame.
            if(opGame.opGameType == OPGame.OpGameType.OPGAME_TYPE_INSTALL) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isHasInstallPermissionWithO(opGame.ctx)){
                    startInstallPermissionSettingActivity(opGame.ctx);
                    return;
                }
                if(mInstallModal == null){
                    mInstallModal = new InstallModal(MainActivity.this);
                }
                if(mInstallModal.installApk(opGame.nGameId,opGame.sPath,true)){
                    showToastMsg("安装中...");
                }else{
                    GameDataManager.getIns().updateInstallingStatus();
                }
            }else if(opGame.opGameType == OPGame.OpGameType.OPGAME_TYPE_DOWNLOAD){
                // Same download handling as OnOpGame: 0 means downloading, 1 means waiting.
                GameDataManager.GameItem gameItem = GameDataManager.getIns().getByGameID(opGame.nGameId, true);
                if(gameItem != null) {
                    int ret = SpeedX.getIns().DoDownload(SpeedX.SPEEDX_OPTYPE_START, gameItem.game_id, gameItem.getName(), gameItem.resourceUrl);
                    if(ret == 0){
                        gameItem.setGameStatus(GameDataManager.GAME_STATUS_DOWNLOADING);
                        GameOPManager.NotifyGameStatusChange(gameItem.game_id);
                    }else if(ret == 1){
                        gameItem.setGameStatus(GameDataManager.GAME_STATUS_WAIT);
                        GameOPManager.NotifyGameStatusChange(gameItem.game_id);
                    }
                }
            }
        }
    }

    /**
     * The refusal toast uses the pending operation's context when there is one, otherwise this
     * activity.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(requestCode == RW_PERMISSION_CODE){
            if(mCurOPGame != null){
                Toast.makeText(mCurOPGame.ctx, "用户授权失败,请打开用户读写权限", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, "用户授权失败,请打开用户读写权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showToastMsg(String msg){
        if(mToast == null)
            mToast = Toast.makeText(MainActivity.this,msg,Toast.LENGTH_SHORT);
        else
            mToast.setText(msg);
        mToast.show();
    }

   /**
    * canRequestPackageInstalls exists only from Android O, so every caller first checks the SDK
    * level.
    */
   private boolean isHasInstallPermissionWithO(Activity context ){
        return context.getPackageManager().canRequestPackageInstalls();
    }

    private void startInstallPermissionSettingActivity(Activity context) {
        Intent intent = new Intent();
        // The "package:" URI points the settings screen at this app's own entry.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // From Android O, unknown-source installs are allowed per app; older versions only offer
        // the general security settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        }else {
            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        }
        context.startActivity(intent);
        Toast.makeText(context, "请打开未知应用安装权限", Toast.LENGTH_SHORT).show();
    }
}
