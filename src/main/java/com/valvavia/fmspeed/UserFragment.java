/*
 * Drives the user tab: a fragment that shows login state, membership expiry and remaining time, a
 * pause/resume timer button, a charge banner image and an ad web page. Data arrives as EventBus
 * events posted elsewhere, several of them sticky, and each handler writes straight into the
 * ButterKnife-bound views, so registration happens in onCreateView right after binding and
 * unregistration in onDestroyView. While logged in, a handler message repeats every second to
 * redraw the remaining time from UserDataManager. An inner WebViewClient tracks how the ad page
 * loaded in mWebReqStatus, which decides whether the web view is shown and whether onResume
 * reloads it.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.valvavia.fmspeed.AndroidJS.AndroidJS;
import com.valvavia.fmspeed.Control.ArrowItem;
import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.EventBusData.RefreshAdUrl;
import com.valvavia.fmspeed.EventBusData.RefreshAppMenu;
import com.valvavia.fmspeed.EventBusData.RetryNetReq;
import com.valvavia.fmspeed.EventBusData.ShowDot;
import com.valvavia.fmspeed.EventBusData.UserAuthInfoUpdate;
import com.valvavia.fmspeed.EventBusData.UserIconChange;
import com.valvavia.fmspeed.Manager.ReportManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.SpeedModal.SpeedX;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives clicks from the three ArrowItem rows through IArrowItemClick; the other clickable views
 * get listeners in onCreateView or through the bound onClick.
 */
public class UserFragment extends Fragment implements ArrowItem.IArrowItemClick {


    @BindView(R.id.help)
    ArrowItem mArrowItemHelp;
    @BindView(R.id.setting)
    ArrowItem mArrowItemSetting;
    @BindView(R.id.vip_charge)
    ArrowItem mArrowItemVipCharge;
    @BindView(R.id.login_info_pannel)
    View mLoginInfoPannel;
    @BindView(R.id.unlogin_info_pannel)
    View mUnLoginInfoPannel;
    @BindView(R.id.user_phone)
    TextView mUserPhoneView;
    @BindView(R.id.reset_time)
    TextView mResetTime;
    @BindView(R.id.user_icon)
    ImageView mUserIconView;
    @BindView(R.id.outof_date)
    TextView mOutofDateView;
    @BindView(R.id.time_status)
    TextView mTimeStatus;
    @BindView(R.id.test_user_img)
    ImageView mTestUserImg;
    @BindView(R.id.charge_ad)
    ImageView mChargeAd;
    @BindView(R.id.web_view)
    WebView mWebView;
    /**
     * Web page state. onPageStarted sets ING, onReceivedError for the page itself sets ERROR, and
     * onPageFinished moves only ING to OK. The web view is shown only in OK. The field outlives the
     * view, so a recreated view restores the last visibility.
     */
    private GameFragment.WebReqStatus mWebReqStatus = GameFragment.WebReqStatus.WEB_REQ_STATUS_ING;
    /**
     * Last ad page URL, where empty means no ad. OnRefreshAdUrl compares against it so an
     * unchanged URL is not reloaded, and onCreateView and onResume load it again.
     */
    private String mAdurl = "";
    /**
     * Charge banner image URL, kept so onResume can load the image into mChargeAd again.
     */
    private String mChargeAdurl = "";
    AndroidJS mAndroidJs = null;
    Unbinder mUnbinder;
    /**
     * Created on first use by showDlgMsg and reused afterwards.
     */
    AskDialog mAskDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts a menu refresh and an auth-info retry request, so remaining time and
        // expiry are fetched again whenever the tab comes back.
        EventBus.getDefault().post(new RefreshAppMenu());
        EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETAUTH));

        // Reloads only after a main-frame failure; a page that loaded or is still loading is left
        // alone.
        if (!TextUtils.isEmpty(mAdurl) && mWebReqStatus.equals(GameFragment.WebReqStatus.WEB_REQ_STATUS_ERROR)) {
            //重新加载网页
            mWebView.loadUrl(mAdurl);
        }

        //如果没广告地址，更新主窗口显示
        if (TextUtils.isEmpty(mAdurl))
            EventBus.getDefault().post(new RefreshAppMenu());

        //缓存继费
        if (!TextUtils.isEmpty(mChargeAdurl)) {
            // Loads with a 1-pixel corner radius and falls back to the default charge background
            // drawable if loading fails.
            Glide.with(getActivity())
                    .load(this.mChargeAdurl)
                    .apply(
                            RequestOptions.bitmapTransform(new RoundedCorners(1))
                                    .error(R.drawable.err_default_charagebk))
                    .into(mChargeAd);
        }
    }

    /**
     * Sticky, so the most recent auth update is delivered as soon as the fragment registers in
     * onCreateView, not only later ones.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void OnUserAuthInfoUpdate(UserAuthInfoUpdate userAuthInfoUpdate) {
        updateUserAuthInfo();

        if (UserDataManager.getIns().isLogin()) {
            // Removing the pending tick first keeps at most one 0x3001 message queued, so repeated
            // updates do not start parallel one-second loops.
            timer_msg_handler.removeMessages(0x3001);
            timer_msg_handler.sendEmptyMessageDelayed(0x3001, 1000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnRefreshAdUrl(RefreshAdUrl url) {

        // INVISIBLE rather than GONE keeps the banner's space in the layout while it is hidden.
        mChargeAd.setVisibility(url.isShowChargeAd() ? View.VISIBLE : View.INVISIBLE);
        mChargeAdurl = url.getChargeAdUrl();

        //缓存继费
        if (url.isShowChargeAd()) {
            Glide.with(getActivity())
                    .load(this.mChargeAdurl)
                    .apply(
                            RequestOptions.bitmapTransform(new RoundedCorners(1))
                                    .error(R.drawable.err_default_charagebk))
                    .into(mChargeAd);
        }

        // A non-empty URL is loaded only when it differs from the current one, so the same event
        // posted again does not restart the page.
        if (!TextUtils.isEmpty(url.getAdUrl())) {
            if (!mAdurl.equals(url.getAdUrl())) {
                mAdurl = url.getAdUrl();
                UserDataManager.getIns().setAdUrl(mAdurl);

                // Skips loading when the bound web view is null; the stored URL is then loaded by
                // onCreateView.
                if (mWebView != null) {
                    mWebView.loadUrl(mAdurl);
                }
            }
        } else {
            // An empty URL clears the stored ad in both the fragment and UserDataManager and hides
            // the page.
            mAdurl = "";
            UserDataManager.getIns().setAdUrl(mAdurl);

            mWebView.setVisibility(View.GONE);

            //通知小红点显示状态
            EventBus.getDefault().post(new ShowDot(false, false));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        // Binding must come before register: sticky events are delivered during register, and
        // their handlers write to the bound views.
        mUnbinder = ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);

        mArrowItemHelp.setArrowItemClick(this);
        mArrowItemSetting.setArrowItemClick(this);
        mArrowItemVipCharge.setArrowItemClick(this);

        // Logged in without a ticket means auth info is missing, so it is requested right away.
        if (UserDataManager.getIns().isLogin()
                && TextUtils.isEmpty(UserDataManager.getIns().getUserTicket())) {
            EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETAUTH));
        }

        // DOM storage, database and app cache are turned on, with the cache under the external
        // cache directory, so the ad page can keep local data between loads.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getContext().getExternalCacheDir() + "/stweb/tg/");
        // The client updates mWebReqStatus and the web view's visibility on each page start and
        // finish, and records main-frame errors.
        mWebView.setWebViewClient(new UserFragment.MyWebViewClient());
        mWebView.setBackgroundColor(Color.parseColor("#262732"));
        mAndroidJs = AndroidJS.registerJS(mWebView, getActivity(), "userfragment_ad");
        // Restores visibility from the status kept from the previous view; a new fragment starts
        // at ING and so starts hidden.
        mWebView.setVisibility(mWebReqStatus.equals(GameFragment.WebReqStatus.WEB_REQ_STATUS_OK) ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(mAdurl)) {
            mWebView.loadUrl(mAdurl);
        }
        mTimeStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing is refused while a game is being sped up and the timer is running; if
                // time is already frozen, the click goes through so it can resume.
                if (SpeedX.getIns().getSpeedControl().IsSpeeding()
                        && !UserDataManager.getIns().isFrozen()) {
                    showDlgMsg("当前有游戏正在加速，无法暂停时长");
                    return;
                }
                ReportManager.reportAppClick(getActivity(), v, mTimeStatus.getText().toString());
                HashMap hashMap = new HashMap();
                // Asks for the opposite of the current frozen state: for example, isFrozen false
                // becomes a request with "isFrozen" set to true. The label changes only when
                // updateUserAuthInfo runs again.
                hashMap.put("isFrozen", !UserDataManager.getIns().isFrozen());
                EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_MAGTIMESTATUS, hashMap));
            }
        });
        // Logged-in users go to their profile screen, others to the login screen.
        mUserIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserDataManager.getIns().isLogin()) {
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public void OnItemClick(View view, boolean bArrow) {
        if (view instanceof ArrowItem) {
            ReportManager.reportAppClick(getActivity(), view, ((ArrowItem) view).getText0());
        }
        if (view == mArrowItemHelp) {
            Intent intent = new Intent(getActivity(), HelpQActivity.class);
            startActivity(intent);
        } else if (view == mArrowItemSetting) {
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            startActivity(intent);
        } else if (view == mArrowItemVipCharge) {
            if (!UserDataManager.getIns().isLogin()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PayActivity.class);
                startActivity(intent);
            }


        }
    }

    /**
     * Bound by UserFragment_ViewBinding through a debounced listener. Only a logged-out user is
     * sent to login; a logged-in click does nothing.
     */
    @OnClick({R.id.user_pannel})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_pannel:
                if (!UserDataManager.getIns().isLogin()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending tick before the views are unbound; otherwise the next
        // updateUserAuthInfo would run against null fields.
        timer_msg_handler.removeMessages(0x3001);
        // The old page must not call back into the views that unbind clears.
        mWebView.destroy();
        mUnbinder.unbind();
        // Matches the registration in onCreateView, so no handler runs without views, and sticky
        // events are delivered again when the view is recreated.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void OnUserInfoChanged(UserDataManager userDataManager) {
        mLoginInfoPannel.setVisibility(userDataManager.isLogin() ? View.VISIBLE : View.INVISIBLE);
        mUnLoginInfoPannel.setVisibility(
                userDataManager.isLogin() ? View.INVISIBLE : View.VISIBLE);

        mTimeStatus.setVisibility(userDataManager.isLogin() ? View.VISIBLE : View.INVISIBLE);

        mUserPhoneView.setText(userDataManager.getShowName());

        if (!userDataManager.isLogin()) {
            Glide.with(getActivity())
                    .load(R.drawable.user_default)
                    .apply(
                            RequestOptions.bitmapTransform(new CircleCrop())
                                    .placeholder(R.drawable.user_default)
                                    .error(R.drawable.user_default))
                    .into(mUserIconView);
            mTestUserImg.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void OnUserInfoChanged(UserIconChange userIconChange) {
        // An empty image URL loads the default avatar. Any other URL is circle-cropped and shows
        // the default avatar while loading and on failure.
        if (TextUtils.isEmpty(userIconChange.imgUrl)) {
            Glide.with(getActivity())
                    .load(R.drawable.user_default)
                    .apply(
                            RequestOptions.bitmapTransform(new CircleCrop())
                                    .placeholder(R.drawable.user_default)
                                    .error(R.drawable.user_default))
                    .into(mUserIconView);
        } else {
            Glide.with(getActivity())
                    .load(userIconChange.imgUrl)
                    .apply(
                            RequestOptions.bitmapTransform(new CircleCrop())
                                    .placeholder(R.drawable.user_default)
                                    .error(R.drawable.user_default))
                    .into(mUserIconView);
        }

        // Writes the expiry to mOutofDateView in a two-line form; updateUserAuthInfo writes the
        // same view with its own text, so whichever runs last is what shows.
        if (!UserDataManager.getIns().isOutofDate()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String date = formatter.format(new Date(UserDataManager.getIns().getUserPeriodEnd()));
            String userOutDate = date + "\n到期";
            mOutofDateView.setText(userOutDate);
        }
    }


    /**
     * Redraws the timer label, expiry text and remaining time from UserDataManager; it runs on
     * each auth update and on each one-second tick. Expired membership is checked before a used-up
     * time balance, and in both cases the remaining-time line and the pause button are hidden and
     * the two text views are realigned.
     */
    private void updateUserAuthInfo() {
        // The label text depends on the frozen state, matching what a click will request.
        mTimeStatus.setText(UserDataManager.getIns().isFrozen() ? "开始计时" : "时长暂停");

        if (UserDataManager.getIns().isOutofDate()) {
            mOutofDateView.setText("尚未开通会员");
            mOutofDateView.setGravity(Gravity.TOP);
            mUserPhoneView.setGravity(Gravity.BOTTOM);
            mResetTime.setVisibility(View.GONE);
            mTimeStatus.setVisibility(View.INVISIBLE);
        } else if (UserDataManager.getIns().getUserResetTime() <= 0) {
            mOutofDateView.setText("时长不足");
            mOutofDateView.setGravity(Gravity.TOP);
            mUserPhoneView.setGravity(Gravity.BOTTOM);
            mResetTime.setVisibility(View.GONE);
            mTimeStatus.setVisibility(View.INVISIBLE);
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String date = formatter.format(new Date(UserDataManager.getIns().getUserPeriodEnd()));
            mTimeStatus.setVisibility(UserDataManager.getIns().isLogin() ? View.VISIBLE : View.INVISIBLE);
            mOutofDateView.setGravity(Gravity.CENTER_VERTICAL);
            mUserPhoneView.setGravity(Gravity.CENTER_VERTICAL);
            mResetTime.setVisibility(View.VISIBLE);
            mOutofDateView.setText("到期时间:" + date);
            // getUserResetTime is in milliseconds and is split into hours, minutes and seconds.
            // For example, 3725000 ms gives time 3725 s, h 1, min (3725 - 3600) / 60 = 2 and s
            // 3725 % 60 = 5, shown as 01, 02 and 05. Hours are not wrapped at 24.
            long time = (UserDataManager.getIns().getUserResetTime() / 1000);
            long h = time / 3600;
            long min = (time - h * 3600) / 60;
            long s = (time % 60);

            mResetTime.setText(String.format("剩余时长:%02d时%02d分%02d秒"
                    , h
                    , min
                    , s));
        }

        // The test-user badge changes here only while logged in; the logged-out case is handled in
        // the UserDataManager event handler.
        if (UserDataManager.getIns().isLogin()) {
            mTestUserImg.setVisibility(UserDataManager.getIns().isTestUser() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    //登录状态下每秒刷新剩余时长
    private Handler timer_msg_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Each 0x3001 tick redraws and then queues the next tick a second later. The loop ends
            // once the user is logged out; onDestroyView or a new auth update removes the pending
            // tick.
            switch (message.what) {
                case 0x3001:
                    updateUserAuthInfo();
                    if (UserDataManager.getIns().isLogin())
                        timer_msg_handler.sendEmptyMessageDelayed(0x3001, 1000);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Shows a message with only a confirm button. Touching outside and pressing back are both
     * disabled, so the button is the only way to close it.
     */
    private void showDlgMsg(String msg) {
        if (mAskDlg == null)
            mAskDlg = new AskDialog(getContext());
        mAskDlg.setTitle("");
        mAskDlg.setMessage(msg);
        mAskDlg.showNegativeButton(false);
        mAskDlg.setCanceledOnTouchOutside(false);
        mAskDlg.setCancelable(false);
        mAskDlg.setPositiveText("确定");
        mAskDlg.show();
    }

    /**
     * An inner class, so it can write the fragment's mWebReqStatus and mWebView directly.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only ING becomes OK, so a page that reported a main-frame error stays ERROR and
            // stays hidden when the finish callback comes.
            if (mWebReqStatus.equals(GameFragment.WebReqStatus.WEB_REQ_STATUS_ING))
                mWebReqStatus = GameFragment.WebReqStatus.WEB_REQ_STATUS_OK;
            mWebView.setVisibility(mWebReqStatus.equals(GameFragment.WebReqStatus.WEB_REQ_STATUS_OK) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every new load, including the reload in onResume, hides the view until the load
            // finishes.
            mWebReqStatus = GameFragment.WebReqStatus.WEB_REQ_STATUS_ING;
            mWebView.setVisibility(View.GONE);
        }

        /**
         * Visibility is not changed here. The view stays hidden because onPageStarted already hid
         * it and onPageFinished shows only OK.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failed page counts; a failed image or script of a loaded page does not.
            if (request.isForMainFrame())
                mWebReqStatus = GameFragment.WebReqStatus.WEB_REQ_STATUS_ERROR;
        }
    }
}
