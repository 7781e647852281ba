/*
 * Runs the acceleration screen for one game and keeps its progress ring, game card and link stats
 * in step with SpeedX's speed control. After onCreate or onNewIntent it fetches user info if no
 * ticket is stored, then Speeding either shows the running game, offers a switch, or requests the
 * server list. onGetVpnServerList then calls startSpeedUp, and SpeedingInfo events from EventBus
 * drive errors, auto game launch and finishing. mCurGameId, mParamGameId and bManalStats carry the
 * flow between these steps. A one-second timer runs from onResume to onStop.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Control.CircleProgressBar;
import com.valvavia.fmspeed.Control.LoadingDialog;
import com.valvavia.fmspeed.EventBusData.SpeedingInfo;
import com.valvavia.fmspeed.EventBusData.UserTicked;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.ReportManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.ResponseModal.HandleResponse;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.util.PackageTool;
import com.valvavia.fmspeed.util.TimeUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ILoadingTimeoutListener because the loading dialog is built with this activity as its
 * listener, so a stalled wait ends in onLoadingTimeout.
 */
public class SpeedingActivity extends EventListenerActivity implements LoadingDialog.ILoadingTimeoutListener {
    @BindView(R.id.speed_progress_control)
    CircleProgressBar mCircleProgressBar;
    @BindView(R.id.speed_progress_info_percent)
    TextView mProgressInfoSymbol;
    @BindView(R.id.speed_progress_info_text)
    TextView mProgressInfoText;
    @BindView(R.id.speed_progress_info)
    View mSpeedInfoPannel;

    @BindView(R.id.game_icon)
    ImageView mGameIconView;
    @BindView(R.id.game_name)
    TextView mGameNameView;
    @BindView(R.id.lost_package_text)
    TextView mLostPackageView;
    @BindView(R.id.delay_time_text)
    TextView mDelayTimeView;

    @BindView(R.id.tip_text)
    TextView mTipTextView;

    @BindView(R.id.btn_stop)
    Button mStopView;
    @BindView(R.id.btn_rungame)
    View mBtnRunGameView;

    /**
     * Starts at -1 so that the first explicit value, 30 from onCreate, passes the forward-only
     * check in updateSpeedInfo.
     */
    Integer mProgressPercent = -1;

    AskDialog askDialog;
    LoadingDialog loadingDialog;
    NetWorkPresenter mPresenter;

    /**
     * mParamGameId is the game named by the latest intent. mCurGameId is the game the speed
     * control reports, and Speeding overwrites it with mParamGameId once a new acceleration is
     * started.
     */
    int mParamGameId = 0;
    int mCurGameId = 0;
    int mRegionId = 0;
    String mIconUrl = "";
    String mGameName = "";

    /**
     * 0 means no user action is pending, 1 means the user pressed stop, and 2 means the user
     * confirmed a switch. OnSpeedingInfo reads it to route type 2 events and then resets it to 0.
     */
    int bManalStats = 0;

    /**
     * Null means no ticker exists; startTimer relies on this so that repeated onResume calls do
     * not stack subscriptions.
     */
    Disposable disposableTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speeding);
        ButterKnife.bind(this);

        // Registered before any request can start, so SpeedingInfo and UserTicked events raised by
        // this screen's own actions are received; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        askDialog = new AskDialog(SpeedingActivity.this);
        loadingDialog = new LoadingDialog(SpeedingActivity.this, "正在筛选最优路线...", this);

        mPresenter = new NetWorkPresenter(false);

        Intent it = getIntent();

        mTipTextView.setText(Html.fromHtml("<u>温馨提示:怎么防止加速中断?</u>"));

        mParamGameId = it.getIntExtra("gameId", 0);
        // The speed control's current game lets Speeding tell apart "already on this game", "on
        // another game" and "idle".
        mCurGameId = SpeedX.getIns().getSpeedControl().getGameId();

        setGradient(mProgressInfoSymbol);
        setGradient(mProgressInfoText);

        // Sets 30% as the first visible step; later steps are 50 for the server list, 80 for route
        // selection and 100 when running.
        updateSpeedInfo(30);

        mStopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The stop button does nothing unless acceleration is running.
                if (SpeedX.getIns().getSpeedControl().IsSpeeding()) {
                    showMsg(true, "", "取消", "确定", "停止加速可能导致游戏中断，是否停止?", new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            GameDataManager.GameItem gameItem = GameDataManager.getIns().getByGameID(mCurGameId, true);
                            if (gameItem != null) {
                                ReportManager.reportGameClick(SpeedingActivity.this, view2, "停止加速", gameItem.game_id, gameItem.getName());
                            }
                            loadingDialog.setTitle("正在停止加速...");
                            loadingDialog.show();
                            // Set before stopSpeed so the resulting type 2 event is treated as
                            // user-initiated: success finishes the screen, and failure shows the
                            // message but keeps the screen.
                            bManalStats = 1;

                            SpeedX.getIns().getSpeedControl().stopSpeed();
                        }
                    }, null);
                }
            }
        });

        mBtnRunGameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpeedingActivity.this.runSpeedingGame(true);
            }
        });

        // With no stored ticket, user info is fetched first and onGetUserInfo always continues
        // into Speeding, which reports an error if the ticket is still empty.
        if (TextUtils.isEmpty(UserDataManager.getIns().getUserTicket())) {
            mPresenter.getUserInfo(UserDataManager.getIns().getChannelID(), UserDataManager.getIns().getUserId(), onGetUserInfo);
        } else {
            Speeding();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTimer();
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeats the onCreate start decision for a reused activity, so a new gameId arriving
        // while another game runs leads to the switch prompt in Speeding.
        mParamGameId = intent.getIntExtra("gameId", 0);
        mCurGameId = SpeedX.getIns().getSpeedControl().getGameId();
        if (TextUtils.isEmpty(UserDataManager.getIns().getUserTicket())) {
            mPresenter.getUserInfo(UserDataManager.getIns().getChannelID(), UserDataManager.getIns().getUserId(), onGetUserInfo);
        } else {
            Speeding();
        }
    }

    /**
     * A UserTicked event closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUserTick(UserTicked tick) {
        this.finish();
    }

    /**
     * 加速推送解析
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void OnSpeedingInfo(SpeedingInfo info) {

        // Priority 1 makes EventBus deliver here before default-priority subscribers on the same
        // thread. An event already tagged with a handleModal is skipped; otherwise this method
        // tags it as its own.
        Log.i("VpnInfo", String.format("type:%d,value:%d,info:%s", info.ntype, info.nvalue, info.info));

        //事件已被其他模块处理
        if (!TextUtils.isEmpty(info.handleModal)) {
            return;
        }

        //标记为当前modal处理
        info.handleModal = "SpeedingActivity";

        // Any status event ends the current wait, so the loading dialog is closed before the event
        // is handled.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        mLostPackageView.setText(String.format("%d", (int) info.fPacketLoss));
        mDelayTimeView.setText(String.format("%d", info.nAvgRtt));


        // Branch order matters: nvalue 3 with ntype 1 or 3 is caught here before the generic ntype
        // 1 failure and ntype >= 3 branches. For example, ntype 3 nvalue 3 opens PayActivity
        // instead of a plain error.
        if ((info.ntype == 1 || info.ntype == 3) && info.nvalue == 3) { //时长不足
            showErrorMsgAndFinish(true, "时长不足，请充值", true, PayActivity.class);

        } else if ((info.ntype == 1 || info.ntype == 3) && (info.nvalue == 5 || info.nvalue == 6)) { //用户未登录
            // The session is cleared before the dialog sends the user to LoginActivity.
            UserDataManager.getIns().logout();
            showErrorMsgAndFinish(true, info.info, true, LoginActivity.class);

        } else if (info.ntype == 1 && info.nvalue != 0) { //加速初始化失败

            showErrorMsgAndFinish(true, info.info, true, null);

        } else if (info.ntype == 1 && info.nvalue == 0) { //加速初始化成功

            //加速图引导
            if (ConfigManager.getIns().isShowGuide()) {
                // When the guide is shown, the automatic game launch waits for the guide dialog's
                // click instead of running at once.
                ConfigManager.showGuidDialog(SpeedingActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ConfigManager.getIns().isAutonRunGame()) {
                            SpeedingActivity.this.runSpeedingGame(false);
                        }
                    }
                });
            } else  if (ConfigManager.getIns().isAutonRunGame()) {
                this.runSpeedingGame(false);
            }

            // 100 swaps the progress panel for the game icon and blocks any later lower value.
            updateSpeedInfo(100);

        } else if (info.ntype == 3 && info.nvalue == 1) { //线路异常，不做处理
        } else if (info.ntype >= 3) { //其他错误
            // Only reached after the ntype 3 nvalue 1 branch above, so that line-fault value is
            // ignored while others such as ntype 3 nvalue 2 or any ntype 4 end the screen.
            showErrorMsgAndFinish(true, info.info, true, null);

        } else if ((bManalStats == 1 || bManalStats == 2) && info.ntype == 2 && info.nvalue != 0) { //用户发起的加速停止失败
            // A failed stop or switch started by the user shows the reason but does not finish.
            // The same event with bManalStats 0 matches no branch and shows nothing.
            showErrorMsgAndFinish(true, info.info, false, null);

        } else if ((bManalStats == 1 || bManalStats == 0) && info.ntype == 2 && info.nvalue == 0) { //加速停止成功，退出加速界面
            // A successful stop also closes the screen when bManalStats is 0, so a stop not
            // started from this screen still ends it.
            finish();

        } else if (bManalStats == 2 && info.ntype == 2 && info.nvalue == 0) { //用户发起的加速切换
            // For a switch, the requested game is adopted and Speeding runs again; the control is
            // no longer speeding, so it goes on to fetch the new server list.
            mCurGameId = mParamGameId;
            Speeding();
        }

        // Runs after every event this method handles, so a stop or switch marker applies to
        // exactly one type 2 event.
        bManalStats = 0;
    }

    /***
     * 启动加速
     */
    private void Speeding() {
        //用户未登录
        if (TextUtils.isEmpty(UserDataManager.getIns().getUserTicket())) {
            // Ends the flow when fetching user info did not produce a ticket.
            showErrorMsgAndFinish(true, "用户信息获取失败，请重试", true, null);
            return;
        }

        // Loads the running game's icon and name so the switch or same-game paths below display
        // the current game.
        GameDataManager.GameItem gameItem = GameDataManager.getIns().getByGameID(mCurGameId, false);
        if (gameItem != null) {
            mIconUrl = gameItem.img_url;
            mGameName = gameItem.getName();
        }

        //当前加速游戏不是目标加速游戏
        if (mCurGameId != 0 && mCurGameId != mParamGameId && SpeedX.getIns().getSpeedControl().IsSpeeding()) {
            // Shows the running game with its live stats behind the switch prompt.
            refreshInfo(true);

            GameDataManager.GameItem curGame = GameDataManager.getIns().getByGameID(mCurGameId, false);
            GameDataManager.GameItem paramGame = GameDataManager.getIns().getByGameID(mParamGameId, false);

            // If either game is missing from GameDataManager, this returns without any dialog and
            // the screen stays as it is.
            if (curGame == null || paramGame == null)
                return;

            showMsg(true, "", "取消", "切换",
                    String.format("是否停止[%s]加速并切换到[%s]加速?", curGame.getName(), paramGame.getName()), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Re-checked at click time because acceleration may have stopped while
                            // the prompt was open; in that case the switch starts directly.
                            if (SpeedX.getIns().getSpeedControl().IsSpeeding()) {
                                loadingDialog.setTitle("正在切换，请稍后...");
                                loadingDialog.show();
                                // Marks a switch so the stop-success event is routed to the branch
                                // that restarts Speeding for mParamGameId.
                                bManalStats = 2;
                                SpeedX.getIns().getSpeedControl().stopSpeed();
                            } else {
                                mCurGameId = mParamGameId;
                                refreshInfo(false);
                                Speeding();
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Declining the switch closes the screen and leaves the current
                            // acceleration running.
                            SpeedingActivity.this.finish();
                        }
                    });
            return;
        }

        //加速游戏为目标加速游戏
        if (mCurGameId == mParamGameId && SpeedX.getIns().getSpeedControl().IsSpeeding()) {
            refreshInfo(true);
            return;
        }

        //获取目标加速服务器列表
        mCurGameId = mParamGameId;

        // A game without area entries cannot be accelerated, because the region id comes from its
        // first area.
        GameDataManager.GameItem newGame = GameDataManager.getIns().getByGameID(mCurGameId, false);
        if (newGame == null || newGame.areaItems == null || newGame.areaItems.isEmpty()) {
            showErrorMsgAndFinish(true, "游戏信息获取失败，请重试", true, null);
            return;
        }
        mIconUrl = newGame.img_url;
        mGameName = newGame.getName();

        refreshInfo(false);

        // The first area is always used as the region for the server list request.
        mRegionId = newGame.areaItems.get(0).id;
        getVpnServerList();
    }

    /***
     * 刷新UI状态
     */
    void refreshInfo(boolean showStats) {
        // Glide crops the icon to a circle and falls back to the round launcher icon while loading
        // or on error.
        Glide
                .with(this)
                .load(mIconUrl)
                .apply(RequestOptions.bitmapTransform(new CircleCrop())
                        .placeholder(R.mipmap.ic_launcher_round)
                        .error(R.mipmap.ic_launcher_round))
                .into(mGameIconView);

        mGameNameView.setText(mGameName);

        // True shows live loss and RTT from the speed control; false shows dashes until events
        // arrive.
        if (showStats) {
            mLostPackageView.setText(String.format("%d", (int) SpeedX.getIns().getSpeedControl().getPacketLoss()));
            mDelayTimeView.setText(String.format("%d", SpeedX.getIns().getSpeedControl().getAvgRtt()));
        } else {
            mLostPackageView.setText("- -");
            mDelayTimeView.setText("- -");
        }
    }

    void getVpnServerList() {
        loadingDialog.setTitle("正在获取VPN服务列表,请稍后...");
        loadingDialog.show();
        updateSpeedInfo(50);

        // The response arrives in onGetVpnServerList, which continues the start sequence.
        mPresenter.getVpnServerList(UserDataManager.getIns().getChannelID(), mRegionId, onGetVpnServerList);
    }

    /**
     * Single-button form: the empty negative text hides the cancel button. On confirm it opens
     * goto_cls first and then finishes if bfinish is set.
     */
    void showErrorMsgAndFinish(boolean isError, String errText, boolean bfinish, final Class<?> goto_cls) {
        showMsg(isError, "", "", "确定", errText
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (goto_cls != null) {
                            SpeedingActivity.this.startActivity(new Intent(SpeedingActivity.this, goto_cls));
                        }
                        if (bfinish)
                            SpeedingActivity.this.finish();
                    }
                }, null);
    }

    /**
     * Two-button form: the negative button also finishes when bfinish is set, but it never opens
     * goto_cls.
     */
    void showErrorMsgAndFinish(boolean isError, String btnSubmitText, String errText, boolean bfinish, final Class<?> goto_cls) {
        showMsg(isError, "", btnSubmitText, "确定", errText
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (goto_cls != null) {
                            SpeedingActivity.this.startActivity(new Intent(SpeedingActivity.this, goto_cls));
                        }
                        if (bfinish)
                            SpeedingActivity.this.finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (bfinish)
                            SpeedingActivity.this.finish();
                    }
                });
    }

    /**
     * When an error text contains the unknown-error marker, no dialog is shown and the account
     * state is queried instead. Its handler passes isError false, so even an unknown-error result
     * is shown rather than queried again.
     */
    void showMsg(boolean isError, String title, String negativeText, String positiveText, String errText
            , View.OnClickListener onPositiveClick, View.OnClickListener onNegativeClick) {
        //未知错误 返回重新查询登录状态
        if (isError && errText.contains("未知错误")) {
            mPresenter.queryAccountState(UserDataManager.getIns().getChannelID(), onQueryAcountStatus);
            return;
        }

        askDialog.setTitle(title);
        askDialog.setMessage(errText);
        if (TextUtils.isEmpty(negativeText)) {
            askDialog.showNegativeButton(false);
        } else {
            askDialog.setNegativeText(negativeText);
            askDialog.showNegativeButton(true);
        }
        // The dialog cannot be dismissed by touch or back, so only a button closes it and the
        // finish or navigation callbacks always get their chance to run.
        askDialog.setCanceledOnTouchOutside(false);
        askDialog.setCancelable(false);
        askDialog.setPositiveText(positiveText);
        askDialog.setPositiveClickListener(onPositiveClick);
        askDialog.setNegativeClickListener(onNegativeClick);
        askDialog.show();
    }

    /**
     * 获取用户信息
     */
    private INetWork.INetWorkListener onGetUserInfo = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String json, Map<String, Object> data) {

            Log.i("kcc", "onGetUserInfo->" + json);

            // The auth response is parsed into UserDataManager's state, and Speeding then checks
            // the ticket whatever the outcome.
            HandleResponse.handleUserAuthInfo(json, data, null);

            Speeding();
        }
    };

    /***
     * 账号状态异常查询
     */
    private INetWork.INetWorkListener onQueryAcountStatus = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String json, Map<String, Object> data) {
            Log.i("kcc", "onQueryAcountStatus->" + json);

            // The default text remains when the JSON has no code or fails to parse, and for code
            // 2. Codes 0 to 5 other than 2 map to fixed texts, and any other code shows the
            // server's msg.
            String errTips = "未知错误";

            try {
                JSONObject jso = new JSONObject(json);
                if (jso.has("code")) {
                    switch (jso.getInt("code")) {
                        case 0: errTips = "时长不足"; break;
                        case 1: errTips = "在其他机器登录"; break;
                        case 2: break;
                        case 3: errTips = "线路异常,请重新加速"; break;
                        case 4: errTips = "时长有效期到期"; break;
                        case 5: errTips = "游戏限免到期或时长不足"; break;
                        default:
                            errTips = jso.getString("msg");
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // isError false bypasses the unknown-error check in showMsg, so this call always shows
            // a dialog, and that dialog finishes the screen.
            showErrorMsgAndFinish(false, errTips, true, null);
        }
    };


    /***
     * 获取VPN服务列表
     */
    INetWork.INetWorkListener onGetVpnServerList = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String json, Map<String, Object> data) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A non-zero code aborts the start with an error dialog that finishes the screen.
                if (jsonObject.getInt("code") != 0) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    showErrorMsgAndFinish(true, "获取加速服务列表失败,请重试", true, null);

                } else {
                    // A missing server_list throws, and the catch below reports it as a
                    // server-list exception.
                    JSONArray proxys = jsonObject.getJSONArray("server_list");
                    if (proxys == null || proxys.length() <= 0) {
                        showErrorMsgAndFinish(true, "加速器节点为空，无法加速", true, null);

                    } else {
                        // The loading dialog stays open under a new title; it closes when the next
                        // SpeedingInfo arrives or when its timeout fires.
                        loadingDialog.setTitle("正在筛选最优路线,请稍后...");
                        updateSpeedInfo(80);

                        GameDataManager.GameItem curGame = GameDataManager.getIns().getByGameID(mCurGameId, false);

                        // ISP is optional in the response and defaults to 0.
                        int isp = 0;
                        if (jsonObject.has("ISP")) {
                            isp = jsonObject.getInt("ISP");
                        }

                        // The outcome of the start is reported back through SpeedingInfo events
                        // with ntype 1.
                        SpeedX.getIns().getSpeedControl().startSpeedUp(SpeedingActivity.this, curGame, isp, proxys);
                    }
                }
            } catch (Exception e) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                e.printStackTrace();

                showErrorMsgAndFinish(true, "获取加速服务列表异常,请重试", true, null);
            }
        }
    };


    /**
     * interval(0, 1, SECONDS) fires immediately and then once a second. Ticks are delivered on the
     * main thread, so the views can be updated directly.
     */
    void startTimer() {
        if (disposableTimer == null) {
            disposableTimer = Observable.interval(0, 1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {

                            if (SpeedX.getIns().getSpeedControl().IsSpeeding()) {
                                long startTime = SpeedX.getIns().getSpeedControl().getStartSpeedTime();
                                long curTime = System.currentTimeMillis();

                                // Elapsed seconds use integer division. For example, a difference
                                // of 3,725,400 ms gives sec 3725 and drops the 400 ms.
                                if (curTime > startTime) {
                                    long sec = (curTime - startTime) / 1000;
                                    String text = String.format("停止加速 %02d:%02d:%02d", TimeUtils.getHours(sec), TimeUtils.getMins(sec), TimeUtils.getSeconds(sec));
                                    if (mStopView != null) {
                                        mStopView.setText(text);
                                    }
                                }

                                updateSpeedInfo(100);
                            } else {
                                // While not speeding, each tick nudges progress forward by 1 to 3
                                // but never reaches 100.
                                updateSpeedInfo(null);
                            }
                        }
                    });
        }
    }

    /**
     * Disposes the ticker and clears the field so the next onResume builds a new one.
     */
    void stopTimer() {
        if (disposableTimer != null && !disposableTimer.isDisposed()) {
            disposableTimer.dispose();
        }
        disposableTimer = null;
    }

    @Override
    public void onLoadingTimeout() {
        // The loading dialog waited too long, so the start is abandoned with an error that
        // finishes the screen.
        showErrorMsgAndFinish(true, "启动超时,请稍后重试", true, null);
    }

    @OnClick(R.id.tip_text)
    void OnClick(View view) {
        // Tapping the tip text shows the guide dialog again with no follow-up action.
        ConfigManager.showGuidDialog(SpeedingActivity.this, false, null);
    }

    /**
     * Paints a yellow left-to-right gradient into the text.
     */
    private void setGradient(TextView view) {
        int[] colors = {Color.parseColor("#fff600"), Color.parseColor("#f7c000")};

        // The gradient width is approximated as text size times character count; CLAMP repeats the
        // end colors beyond that width.
        LinearGradient mLinearGradient = new LinearGradient(0, 0,
                view.getPaint().getTextSize() * view.getText().length(), 0, colors, null, Shader.TileMode.CLAMP);

        view.getPaint().setShader(mLinearGradient);
        view.invalidate();
    }


    /**
     * An explicit percent only moves forward: at 50, a call with 30 is ignored and a call with 80
     * sets 80. Null adds a random 1 to 3 unless the sum would reach 100. For example, at 98 with
     * power 2 nothing happens, so only an explicit 100 completes the ring.
     */
    private void updateSpeedInfo(Integer curPercent) {
        Random random = new Random();
        Integer power = random.nextInt(3) + 1;

        if (curPercent != null) {
            if (mProgressPercent.equals(curPercent)) return;
            if (mProgressPercent >= curPercent) return;

            mProgressPercent = curPercent;
        }

        if (curPercent == null) {
            if (mProgressPercent + power >= 100) return;
            mProgressPercent = mProgressPercent + power;
        }

        mProgressInfoText.setText(String.valueOf(mProgressPercent));
        mCircleProgressBar.setProgress(mProgressPercent);
        // At 100 the game icon replaces the progress panel; below 100 the panel is shown and the
        // icon is hidden.
        if (mProgressPercent >= 100) {
            mGameIconView.setVisibility(View.VISIBLE);
            mSpeedInfoPannel.setVisibility(View.INVISIBLE);
        } else {
            mGameIconView.setVisibility(View.INVISIBLE);
            mSpeedInfoPannel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Launches the current game only while acceleration is running. bReportStats is true only from
     * the button, so the automatic launch sends no click report.
     */
    private void runSpeedingGame(boolean bReportStats) {
        if (!SpeedX.getIns().getSpeedControl().IsSpeeding()) {
            return;
        }
        GameDataManager.GameItem game = GameDataManager.getIns().getByGameID(mCurGameId, true);
        if (game != null) {

            if (bReportStats) {
                ReportManager.reportGameClick(SpeedingActivity.this, mBtnRunGameView, "启动游戏", game.game_id, game.getName());
            }

            // callApp result 1 means the launch failed and -1 means the app is not installed; any
            // other result shows nothing.
            int result = PackageTool.callApp(SpeedingActivity.this, game.processName, game.activityName);
            if (result == 1) {
                showErrorMsgAndFinish(true, String.format("启动游戏:游戏[%d]启动异常，请稍后重试", mCurGameId), true, null);
            } else if(result == -1) {
                showErrorMsgAndFinish(true, String.format("启动游戏:游戏[%d]不存在，请安装后重试", mCurGameId), true, null);
            }
        } else {
            showErrorMsgAndFinish(true, String.format("启动游戏:获取游戏[%d]资源信息失败，请稍后重试", mCurGameId), true, null);
        }
    }
}
