/*
 * Shows an upgrade prompt with the title and description given to newInstance. In force mode it
 * offers one update button; otherwise it offers optional update and ignore buttons. Tapping update
 * checks the network type, then calls startDownload. That method installs an already finished APK
 * directly, or deletes the old file and downloads through UpdateApi, showing a progress row.
 * DownloadCallback results reach the views through the fragment's handler, which restores the
 * starting layout when the download ends or fails. Ignoring stores the title as the ignored
 * version and sends a badge broadcast. A receiver registered in onCreate and unregistered in
 * onDestroy warns about mobile data or a lost connection.
 */
package com.telritra.update;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.base.act.BaseActCompat;
import com.base.act.MaskDialogFragment;
import com.base.application.BaseApplication;
import com.base.util.CookieHelper;
import com.base.util.LogUtil;
import com.base.util.NetWorkUtils;
import com.base.util.ToastUtil;

import java.lang.reflect.Field;

public class PanUpdateDialogFragment extends MaskDialogFragment implements DialogInterface.OnKeyListener
{
    private final String TAG = PanUpdateDialogFragment.class.getSimpleName();
    private TextView upgradeTitle;
    private TextView upgradeDesc;
    private Button force_upgradeBtn;
    private View ignoreBtn;
    private View optionUpdateBtn;
    private LinearLayout ll_update_optional;
    private LinearLayout ll_update_progress;
    private ProgressBar mProgressBar;
    private TextView tv_progress;

    private View checkPannel;
    private CheckBox checkBoxNoAgain;
    private String mTitle;
    private String mDesc;
    private boolean mForce;
    public static boolean s_show_red_badge = false;
    /**
     * Action of the broadcast sent by sendTransferBadgeBroadcast when the user ignores an update.
     */
    public static final String ACTION_MYFRAGMENT_BADGE_TAG = "com.bitqiu.pan.ACTION_MYFRAGMENT_BADGE_TAG";
    /**
     * Key under which savePanIgnoreVersion stores the ignored title and getPanIgnoreVersion reads
     * it back.
     */
    public static final String COOKIE_IGNORE_VERSION_PAN = "COOKIE_IGNORE_VERSION_PAN";
    /**
     * Download percent from 0 to 100. It is reset to 0 at start, on success and on failure, so a
     * value strictly between 0 and 100 means a download is under way; the network receiver relies
     * on this.
     */
    private int m_CurrentProgress = 0;

    /**
     * Optional listener told about each change of the "don't ask again" checkbox; it may stay
     * null.
     */
    private ICheckChanged iCheckChanged;

    // 注册网络状态改变receiver
    private void registerNetworkReceiver() {
        // Listens for two custom action strings, not system connectivity events. It registers on
        // the activity, so it needs an attached activity, and it is paired with the unregister in
        // onDestroy.
        IntentFilter networkFilter = new IntentFilter("ACTION_MOBILE_CONNECTED");
        networkFilter.addAction("ACTION_NET_DISCONNECTED");
        getActivity().registerReceiver(networkChangeReceiver, networkFilter);
    }

    /**
     * Title, description and force flag go into the arguments Bundle, so they survive re-creation
     * of the fragment; onCreate reads them back.
     */
    public static PanUpdateDialogFragment newInstance(String title, String desc, boolean force)
    {
        PanUpdateDialogFragment dialog = new PanUpdateDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("desc", desc);
        bundle.putBoolean("force", force);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are expected to come from newInstance; the keys must match those written
        // there.
        mTitle = getArguments().getString("title");
        mDesc = getArguments().getString("desc");
        mForce = getArguments().getBoolean("force");

        registerNetworkReceiver();

        LogUtil.trace(TAG, "<func: onCreate> mTitle: " + mTitle + "  mForce : " + mForce);
    }

    /**
     * Kept in a field so that a visibility set through setCheckPannelVisibity before the views
     * exist is still applied in initview.
     */
    private int mCheckPannelVisibity = View.VISIBLE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // ARGB 0x99000000 is black at alpha 0x99 (about 60%), which dims the screen behind the
        // dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        LogUtil.trace(TAG, "onDestroy");
        // Matches the registerReceiver call made in onCreate on the same activity.
        getActivity().unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected int initLayout()
    {
        return R.layout.dialogfragment_pan_upgrade_layout;
    }

    @Override
    protected void initview(View view)
    {
        upgradeTitle = findView(R.id.VersionNameDesc);
        setTextViewStyles(upgradeTitle);
        upgradeDesc = findView(R.id.upgradeDesc);
        force_upgradeBtn = findView(R.id.btn_force_update);
        ignoreBtn = findView(R.id.btn_ignore);
        optionUpdateBtn = findView(R.id.btn_optional_to_update);
        ll_update_optional = findView(R.id.ll_update_optional);
        ll_update_progress = findView(R.id.ll_update_progress);
        tv_progress = findView(R.id.tv_progress);
        checkPannel = findView(R.id.checkbox_pannel);
        checkBoxNoAgain = findView(R.id.checkbox_control);
        checkPannel.setVisibility(mCheckPannelVisibity);
        // Tapping anywhere on the panel flips the checkbox, so the whole row acts as its click
        // target. The flip then reaches the checked-change listener below.
        checkPannel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (checkBoxNoAgain.isChecked()) {
                    checkBoxNoAgain.setChecked(false);
                } else {
                    checkBoxNoAgain.setChecked(true);
                }
            }
        });
        // Forwards each change to the listener if one is set; the fragment itself does not keep
        // the choice.
        checkBoxNoAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (iCheckChanged != null) {
                    iCheckChanged.onCheckedChanged(isChecked);
                }
            }
        });

        upgradeTitle.setText(mTitle);
        upgradeDesc.setText(mDesc);

        // Both the force button and the optional update button share updateListener, so both go
        // through the same network check.
        force_upgradeBtn.setOnClickListener(updateListener);
        optionUpdateBtn.setOnClickListener(updateListener);
        ignoreBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The ignore is recorded and broadcast before the dialog is dismissed.
                performIgnore();

                dismissDialogFragment();

                // Only hosts that are BaseActCompat get this fixed message code, after 500 ms. Its
                // meaning is up to that activity's handler; other hosts receive nothing.
                if (getActivity() instanceof BaseActCompat) {
                    ((BaseActCompat) getActivity()).getHandler().sendEmptyMessageDelayed(287445282, 500);
                }
            }
        });

        mProgressBar = findView(R.id.pbProgress);

        // Routes key presses, notably back, through onKey below.
        getDialog().setOnKeyListener(this);
    }

    private void setTextViewStyles(TextView textView){
        // Vertical gradient running from the first colour at y=0 to the second at one text-size
        // height. CLAMP keeps the end colour for anything drawn below that height.
        LinearGradient lg  = new LinearGradient(0, 0, 0, textView.getPaint().getTextSize(),
                Color.parseColor("#f99c1a"), Color.parseColor("#f07e16"), Shader.TileMode.CLAMP);
        textView.getPaint().setShader(lg);
        // Forces a redraw so the new shader on the paint shows.
        textView.invalidate();
    }

    private void performIgnore() {
        sendTransferBadgeBroadcast();
        savePanIgnoreVersion();
    }

    /**
     * Stores the dialog title as the ignored version in cookie storage, overwriting any earlier
     * value.
     */
    public void savePanIgnoreVersion() {
        CookieHelper cookie = new CookieHelper(BaseApplication.getInstance());
        cookie.putExtra(COOKIE_IGNORE_VERSION_PAN, mTitle);
    }

    public static String getPanIgnoreVersion() {
        CookieHelper cookie = new CookieHelper(BaseApplication.getInstance());
        return cookie.getStringExtra(COOKIE_IGNORE_VERSION_PAN);
    }

    /**
     * Sent through the application instance, so it works as a static call without an attached
     * fragment.
     */
    public static void sendTransferBadgeBroadcast() {
        Intent pushDealIntent = new Intent(
                ACTION_MYFRAGMENT_BADGE_TAG);
        BaseApplication.getInstance().sendBroadcast(pushDealIntent);
    }

    /**
     * Mobile-data confirmation dialog; it is null whenever none is showing.
     */
    AlertDialog netConfirmdialog;

    /**
     * Dismisses and clears the reference, so repeated calls do nothing.
     */
    private void closeConfirmDialog()
    {
        if (null != netConfirmdialog) {
            netConfirmdialog.dismiss();
            netConfirmdialog = null;
        }
    }

    /**
     * Cancel only closes the dialog; confirm closes it and then downloads. Back and outside taps
     * are disabled, so the user must pick a button.
     */
    public void showConformDialog()
    {
        AlertDialog.Builder bulider = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        bulider.setMessage("当前为4G网络，下载应用会消耗数据流量，是否继续？");
        bulider.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                closeConfirmDialog();
            }
        });
        bulider.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                closeConfirmDialog();
                startDownload();
            }
        });
        netConfirmdialog = bulider.show();
        netConfirmdialog.setCanceledOnTouchOutside(false);
        netConfirmdialog.setCancelable(false);

    }

    View.OnClickListener updateListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The network name is compared without regard to case. The 3G constant asks for
            // confirmation first, the disconnected constant only shows a toast, and any other type
            // downloads at once.
            if (NetWorkUtils.getNetworkTypeName(getActivity()).equalsIgnoreCase(NetWorkUtils.NETWORK_TYPE_3G)) {
                LogUtil.trace(TAG, "NetWorkUtils.NETWORK_TYPE_3G");
                showConformDialog();
            } else if (NetWorkUtils.getNetworkTypeName(getActivity()).equalsIgnoreCase(NetWorkUtils.NETWORK_TYPE_DISCONNECT)) {
                LogUtil.trace(TAG, "NetWorkUtils.NETWORK_TYPE_DISCONNECT");
                ToastUtil.makeCenterText(getActivity(), "网络已断开，请检查网络！", Toast.LENGTH_LONG);
            } else {
                startDownload();
            }
        }
    };

    // 监听网络状态改变
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            LogUtil.trace(TAG, "<networkChangeReceiver> onReceive action:"
                    + intent.getAction());
            if (intent.getAction().equalsIgnoreCase(
                    "ACTION_MOBILE_CONNECTED")) {
                // 切换到移动网络且下载进行中时提示流量消耗
                if (m_CurrentProgress > 0 && m_CurrentProgress < 100 && NetWorkUtils.getNetworkTypeName(getActivity()).equalsIgnoreCase(NetWorkUtils.NETWORK_TYPE_3G)) {
                    ToastUtil.makeCenterText(getActivity(), "您正在使用移动网络，继续下载会耗费流量", Toast.LENGTH_LONG);
                }
            } else if (intent.getAction().equalsIgnoreCase(
                    "ACTION_NET_DISCONNECTED")) {
                // The actual network type is re-checked rather than trusting the action alone.
                if (NetWorkUtils.getNetworkTypeName(getActivity()).equalsIgnoreCase(NetWorkUtils.NETWORK_TYPE_DISCONNECT)) {
                    // 网络设置为断开
                    LogUtil.trace(TAG, "<networkChangeReceiver>,NetWorkUtils.NETWORK_TYPE_DISCONNECT");
                    ToastUtil.makeCenterText(getActivity(),"网络已断开，请检查网络！", Toast.LENGTH_LONG);
                }
            }
        }
    };

    private void startDownload()
    {
        LogUtil.trace(TAG, "<func: startDownload> enter.");
        // Resetting to 0 makes the receiver treat the state as idle until the first progress
        // callback arrives.
        m_CurrentProgress = 0;
        // If a finished file already exists, no download is needed. The dialog is dismissed only
        // when installation reports success; otherwise it stays open for another try.
        if (UpdateApi.getInstance().isDownloadDone()) {
            // 说明本地已存在apk文件，压根不用下载了。
            boolean installSuccess = installApk();
            LogUtil.trace(TAG, "<func: startDownload> apk had download finish, and start install.");
            if (installSuccess) {
                dismissDialogFragment();
            }
            return;
        }

        LogUtil.trace(TAG, "<func: startDownload> apk had not download finish, and delete apk.");
        // 如果装有其他版本的apk，先删除，再下载
        UpdateApi.getInstance().deleteApk();
        ll_update_optional.setVisibility(View.GONE);
        ll_update_progress.setVisibility(View.VISIBLE);
        force_upgradeBtn.setVisibility(View.GONE);

        UpdateApi.getInstance().startDownload(new DownloadCallback() {
            @Override
            public void onProcessUpdate(long currentSize, long totalSize) {
                LogUtil.trace(TAG, "<func: onProcessUpdate> current : " + currentSize + "  total : " + totalSize);

                // Multiplying before dividing keeps integer division from truncating to 0. For
                // example, 3,500,000 of 10,000,000 bytes gives 350,000,000 / 10,000,000 = 35. A
                // totalSize of 0 would make this long division throw ArithmeticException.
                m_CurrentProgress = (int) ((currentSize * 100)/totalSize);
                // what=1 with arg1 set to the percent; the handler updates the bar and text on its
                // own thread.
                Message message = handler.obtainMessage(1, m_CurrentProgress, 0);
                handler.sendMessage(message);
            }

            @Override
            public void onSuccess(String filePath) {
                LogUtil.trace(TAG, "<func: onSuccess> path : " + filePath);
                // The field goes back to 0 so the receiver stops warning, while the handler is
                // still sent 100. That 100 schedules the layout reset.
                m_CurrentProgress = 0;
                Message message = handler.obtainMessage(1, 100, 0);
                handler.sendMessage(message);

                // Installs straight from the callback and dismisses only on a true result.
                boolean installSuccess = installApk();
                LogUtil.trace(TAG, "<func: startDownload> apk had download finish, and start install.");
                if (installSuccess) {
                    dismissDialogFragment();
                }
            }

            @Override
            public void onFailed() {
                // May come from the download's worker thread, so the views are touched on the main one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears progress and restores the starting buttons through initView, so
                        // the user can tap update again.
                        m_CurrentProgress = 0;
                        mProgressBar.setProgress(0);
                        tv_progress.setText("请稍候...");
                        ToastUtil.makeCenterText(getActivity(), "更新失败，请重试一次！", Toast.LENGTH_LONG);
                        initView();
                    }
                });
            }

            @Override
            public void onSpaceNotEnough() {
                // Shows only a toast; the progress row stays visible and nothing is reset.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.makeCenterText(getActivity(), "内存卡空间不足，下载失败！", Toast.LENGTH_LONG);
                    }
                });
            }
        });

    }

    /**
     * Returns false when the fragment has no activity. Any exception from UpdateApi is logged and
     * turned into false, so callers keep the dialog open.
     */
    private boolean installApk() {
        LogUtil.trace(TAG, "<func: installApk> enter.");
        if (getActivity() == null)
            return false;

        try {
            LogUtil.trace(TAG, "<func: installApk> start install apk.");

            return UpdateApi.getInstance().installApk();
        } catch (Exception e) {
            LogUtil.warn(TAG, "<install> exception: " + e.toString());
        }

        return false;
    }

    /**
     * Message 1 carries a percent in arg1 and updates the progress views; message 2 restores the
     * starting layout.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1) {
                int currentProgress = msg.arg1;
                mProgressBar.setProgress(currentProgress);
                // At 0 only the waiting text shows; otherwise the percent comes first, so 35
                // becomes "35%  请稍候...".
                if (currentProgress == 0) {
                    tv_progress.setText("请稍候...");
                } else {
                    tv_progress.setText(currentProgress + "%  请稍候...");
                }

                // At 100, message 2 is posted after 100 ms, so the full bar shows briefly before
                // initView hides the progress row.
                if (currentProgress == 100) {
                    // 下载完成
                    sendEmptyMessageDelayed(2, 100);
                }
            } else if (msg.what == 2) {
                // 下载完成，恢复初始显示
                initView();
            }
        }

    };

    /**
     * Sets the starting layout once the views exist.
     */
    @Override
    protected void initData()
    {
        initView();
    }

    /**
     * In force mode only the single update button shows; otherwise the optional row shows. The
     * progress row is hidden either way. It runs at start, after a failure and after completion.
     */
    private void initView()
    {
        if (mForce) {
            ll_update_optional.setVisibility(View.GONE);
            force_upgradeBtn.setVisibility(View.VISIBLE);
        } else {
            ll_update_optional.setVisibility(View.VISIBLE);
            force_upgradeBtn.setVisibility(View.GONE);
        }
        ll_update_progress.setVisibility(View.GONE);
    }

    /**
     * Uses reflection to clear the framework Fragment's private mChildFragmentManager field before
     * super.onDetach. A missing field or denied access is silently ignored.
     */
    @Override
    public void onDetach()
    {
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        super.onDetach();
    }

    /**
     * In force mode back exits the app and returns true to consume the key. Otherwise it returns
     * false, leaving back and every other key to default handling.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mForce) {
                BaseApplication.getInstance().exitApp();
            }
            return mForce;
        } else {
            return false;
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setCheckChangeListener(ICheckChanged iCheckChanged){
        this.iCheckChanged = iCheckChanged;
    }

    public interface ICheckChanged{
        public void onCheckedChanged(boolean isChecked);
    }

    /**
     * Saves the value for initview and applies it at once if the panel already exists, so it can
     * be called before or after the dialog is shown.
     */
    public void setCheckPannelVisibity(int visibity){
        mCheckPannelVisibity = visibity;

        if(checkPannel != null){
            checkPannel.setVisibility(visibity);
        }
    }
}
