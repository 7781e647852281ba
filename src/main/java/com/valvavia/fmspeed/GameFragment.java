/*
 * Shows the game portal page in a WebView, tracks whether that page has loaded, and passes
 * commands both ways between the page and the app. onCreateView sets up the WebView, registers
 * with EventBus and the AndroidJS bridge, shows the loading dialog and starts the first load.
 * MyWebViewClient, the loading timeout and the delayed handler message all change or read
 * mWebReqStatus, and each one re-derives the visibility of the WebView and the error page from it.
 * The page sends JSCmd events that OnJSCmd answers through its handler. Game status and user list
 * changes are pushed to the page through CallJSCmd. The EventBus registration made in onCreateView
 * is removed in onDestroyView.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valvavia.fmspeed.AndroidJS.AndroidJS;
import com.valvavia.fmspeed.AndroidJS.JSCmd;
import com.valvavia.fmspeed.Control.LoadingDialog;
import com.valvavia.fmspeed.Control.NetErrorPage;
import com.valvavia.fmspeed.EventBusData.NetStatuInfo;
import com.valvavia.fmspeed.EventBusData.OpenActivity;
import com.valvavia.fmspeed.EventBusData.RetryNetReq;
import com.valvavia.fmspeed.EventBusData.ShowDot;
import com.valvavia.fmspeed.EventBusData.UserGameListChange;
import com.valvavia.fmspeed.EventBusData.UserGamesStatusChange;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.GameOPManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.SpeedModal.SpeedX;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameFragment extends Fragment{

    /**
     * Every load adds the app version as a query string, so a version name of 1.2.0 gives this
     * base followed by ?version=1.2.0.
     */
    private static final String HOME_URL = "https://portal.speedapp.example/";

    /**
     * The only message id that msg_handler acts on; onResume posts it.
     */
    private static final int MSG_SHOW_WEB = 0x101;
    /**
     * Load state of the main page. Every visibility update maps ERROR to showing the error page,
     * OK to showing the WebView, and ING to hiding both.
     */
    enum  WebReqStatus
    {
        WEB_REQ_STATUS_ING,
        WEB_REQ_STATUS_OK,
        WEB_REQ_STATUS_ERROR
    }

    LoadingDialog mLoadingDlg;
    /**
     * Starts at ING, so neither view shows until the first page finishes or the loading dialog
     * times out.
     */
    private WebReqStatus mWebReqStatus = WebReqStatus.WEB_REQ_STATUS_ING;

    /**
     * Re-applies visibility from mWebReqStatus without changing the state. Returning false lets
     * the Handler's own handleMessage run after this callback.
     */
    private Handler msg_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if(msg.what == MSG_SHOW_WEB)
            {
                mNetErrPage.setVisibility(mWebReqStatus.equals(WebReqStatus.WEB_REQ_STATUS_ERROR) ? View.VISIBLE
                        : View.INVISIBLE);
                mWebView.setVisibility(mWebReqStatus.equals(WebReqStatus.WEB_REQ_STATUS_OK) ? View.VISIBLE
                        : View.INVISIBLE);
            }
            return false;
        }}
    );

    /**
     * Set by ButterKnife.bind in onCreateView. Unbinding it in onDestroyView sets mNetErrPage and
     * mWebView back to null.
     */
    private Unbinder mUnbinder;

    @BindView(R.id.net_err_page) NetErrorPage mNetErrPage;
    @BindView(R.id.web_view) WebView mWebView;

    /**
     * Bridge between the page and the app. It stays null until onCreateView, and the methods that
     * push data to the page check it before use.
     */
    AndroidJS mAndroidJs = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game, container, false);
        // Binding must come before the EventBus registration below. A sticky NetStatuInfo is
        // delivered during register and its handler uses mNetErrPage.
        mUnbinder = ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        // DOM storage, database storage and the app cache are turned on so the portal page can
        // keep data between loads. The cache sits in a stweb folder under the external cache
        // directory.
        WebSettings settings = mWebView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getContext().getExternalCacheDir() + "/stweb/");
        // This client is what moves mWebReqStatus from ING to OK or ERROR.
        mWebView.setWebViewClient(new GameFragment.MyWebViewClient());
        // Hidden until onPageFinished sets the OK state.
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.setBackgroundColor(Color.parseColor("#262732"));
        // The bridge is registered under the id gamefragment. Commands from the page then arrive
        // as JSCmd events handled by OnJSCmd.
        mAndroidJs = AndroidJS.registerJS(mWebView, getActivity(), "gamefragment");

        mNetErrPage.setErrorText("游戏加载失败,请稍后重试");
        // The error panel starts hidden. OnNetStatusChanged shows it only while the network is
        // unavailable.
        mNetErrPage.setErrorPannelVisible(View.GONE);
        // Retry reloads the same versioned URL behind the loading dialog. onPageStarted then
        // resets the state to ING, which clears an earlier ERROR.
        mNetErrPage.setBtnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mWebView != null){
                    showLoading("游戏加载中...");
                    mWebView.loadUrl(String.format("%s?version=%s", HOME_URL, BuildConfig.VERSION_NAME));
                }
            }
        });

        // When loading times out and the page is still loading, the state becomes ERROR and the
        // error page shows. If the page already finished or failed, the state is kept and
        // visibility is only re-applied.
        mLoadingDlg = new LoadingDialog(getContext(), "游戏加载中...", new LoadingDialog.ILoadingTimeoutListener(){

            // 加载超时回调
            @Override
            public void onLoadingTimeout() {
                if(mWebReqStatus.equals(WebReqStatus.WEB_REQ_STATUS_ING))
                    mWebReqStatus = WebReqStatus.WEB_REQ_STATUS_ERROR;
                mNetErrPage.setVisibility(mWebReqStatus.equals(WebReqStatus.WEB_REQ_STATUS_ERROR) ? View.VISIBLE
                        : View.INVISIBLE);
                mWebView.setVisibility(mWebReqStatus.equals(WebReqStatus.WEB_REQ_STATUS_OK) ?View.VISIBLE
                        : View.INVISIBLE);

            }
        });
        // The dialog is created above before it is first shown here. onPageFinished dismisses it.
        showLoading("游戏加载中...");
        mWebView.loadUrl(String.format("%s?version=%s",HOME_URL, BuildConfig.VERSION_NAME));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old page must not call back into the views that unbind clears.
        mWebView.destroy();
        mUnbinder.unbind();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a 50 ms delay, the views are shown again to match the kept state. For example, a
        // WebView hidden by hideWebview while the state is OK becomes visible again on resume.
        msg_handler.sendEmptyMessageDelayed(MSG_SHOW_WEB, 50);

        // With no game data at all, the full game list is requested first.
        if(GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL))
        {
            EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETGAMELIST));
        }
        // The top list is requested only once the full list exists. So each resume posts at most
        // one of the two requests.
        if(!GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL)
                && GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_TOP))
        {
            EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETTOPGAMELIST));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    /**
     * Hides the view without changing mWebReqStatus. The next onResume message or page finish can
     * therefore show it again.
     */
    public void hideWebview()
    {
        if(mWebView != null)
            mWebView.setVisibility(View.INVISIBLE);
    }

    /**
     * Tells the caller whether the page handled the back press.
     */
    public interface IPressBackInterrupt
    {
        void onInterrupt(boolean s);
    }

    /**
     * Asks the page's BrowserBack function whether it used the back press, and reports the answer
     * through the callback. Only a result string of exactly 1 counts as handled. With a WebView,
     * the answer arrives later from evaluateJavascript. With no WebView, or when the call throws,
     * false is reported at once.
     */
    public void isInterruptBackPress(IPressBackInterrupt iPressBackInterrupt)
    {
        try {
            if (mWebView != null) {
                mWebView.evaluateJavascript("javascript:BrowserBack()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (iPressBackInterrupt != null)
                            iPressBackInterrupt.onInterrupt(s != null && s.equals("1"));
                    }
                });
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (iPressBackInterrupt != null)
            iPressBackInterrupt.onInterrupt(false);
    }

    /**
     * Starts a game through GameOPManager; v is null when the call comes from the page. With
     * needForceUpdate set, the game is looked up and marked for a forced update, unless it is
     * speeding, in which case a toast is shown and nothing starts. If the game is not found, play
     * still goes ahead without the mark.
     */
    public void onClick(View v,int gameId, boolean needForceUpdate)
    {
        if(needForceUpdate) {
            GameDataManager.GameItem gameItem = GameDataManager.getIns().getByGameID(gameId, true);
            if (gameItem != null)
            {
                // 加速中禁止强制更新
                if(gameItem.isSpeeding())
                {
                    Toast.makeText(getContext(), "请停止加速后再更新游戏", Toast.LENGTH_SHORT).show();
                    return ;
                }

                gameItem.isForceUpdate = true;
            }
        }

        GameOPManager.getIns().OnGamePaly(getActivity(), v, gameId);
    }

    /**
     * Sticky, so the latest network state is also delivered at registration. No network shows both
     * the error page and its panel. A working network hides the error page whatever mWebReqStatus
     * says.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void OnNetStatusChanged(NetStatuInfo info)
    {
        mNetErrPage.setErrorPannelVisible(info.isNetAvaible() ? View.GONE : View.VISIBLE);
        mNetErrPage.setVisibility(info.isNetAvaible() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Answers one command from the page. The query type is handled on the io scheduler and every
     * other type on the main thread, because those types start activities or show toasts. handle
     * returns the reply object: an empty object as a bare acknowledgement, or one with type and
     * content keys. It returns null when no branch returns, for example when content is missing,
     * way is unknown, or an exception is caught.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnJSCmd(JSCmd jsCmd)
    {
        Scheduler scheduler = jsCmd.getType().equals("query") ? Schedulers.io() :
                AndroidSchedulers.mainThread();
        jsCmd.HandleData(scheduler, new JSCmd.IAsyncJSCmdHandler() {
            @Override
            public JSONObject handle(JSONObject data) {
                try {
                    if (jsCmd.getType().equals("game_click")) // 处理游戏开始事件：游戏更新，跳转等等
                    {
                        JSONObject jcontent = jsCmd.getContent();
                        if (jcontent != null) {
                            // getString throws when way or param is missing. The exception is
                            // caught below and the reply becomes null.
                            String way = jcontent.getString("way");
                            String param = jcontent.getString("param");
                            if (way.equals("byid")) {
                                // A non-numeric param makes Integer.valueOf throw. That is caught
                                // below and the reply becomes null.
                                onClick(null, Integer.valueOf(param), false);
                                return new JSONObject();
                            } else if (way.equals("byid_update")) {
                                onClick(null, Integer.valueOf(param), true);
                                return new JSONObject();

                            } else if (way.equals("explorer")) {
                                // The title is optional and defaults to an empty string.
                                String title = "";
                                if(jcontent.has("title"))
                                    title = jcontent.getString("title");
                                Intent intent = new Intent(getActivity(), WebActivity.class);
                                intent.putExtra("url", param);
                                intent.putExtra("title", title);
                                startActivity(intent);
                                return new JSONObject();
                            }
                            else if(way.equals("activity"))
                            {
                                // Opening an activity by name is left to whichever subscriber
                                // handles OpenActivity.
                                OpenActivity toActivity = new OpenActivity();
                                toActivity.activityName=param;
                                EventBus.getDefault().post(toActivity);
                                return new JSONObject();
                            }
                            else if(way.equals("explorer_default")) {
                                // Hands the URL to any app that can view it. If no app can,
                                // startActivity throws and the reply is null.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(param));
                                startActivity(intent);
                                return new JSONObject();
                            }
                        }
                    }
                    else if(jsCmd.getType().equals("game_search_view"))
                    {
                        // Opens game search, pre-filled with keywords when the page sends them.
                        Intent intent = new Intent(getActivity(), SearchGameActivity.class);
                        JSONObject jcontent = jsCmd.getContent();
                        if(jcontent != null && jcontent.has("keywords"))
                            intent.putExtra("keywords",jcontent.getString("keywords"));
                        startActivity(intent);
                        return new JSONObject();
                    }
                    else if(jsCmd.getType().equals("query"))// 处理查询事件
                    {
                        return new JSONObject();
                    }else if(jsCmd.getType().equals("get_user_info"))// 获取用户信息
                    {
                        // The content object is attached before it is filled. The fields put into
                        // it afterwards still appear in the reply, because put stores the same
                        // object.
                        JSONObject rst = new JSONObject();
                        JSONObject jcontent = new JSONObject();
                        rst.put("type", "get_user_info");
                        rst.put("content", jcontent);
                        jcontent.put("user_id", UserDataManager.getIns().getUserId());
                        jcontent.put("show_name", UserDataManager.getIns().getShowName());
                        jcontent.put("user_phone", UserDataManager.getIns().getUserPhone());
                        jcontent.put("user_img", ConfigManager.getIns().getUserIcon());
                        // The login type is converted to an int by ConfigManager. Booleans below
                        // are sent as 1 or 0.
                        jcontent.put("login_type", ConfigManager.getIns().loginTypeToInt(UserDataManager.getIns().getLoginType()));
                        jcontent.put("channel_id", UserDataManager.getIns().getChannelID());
                        jcontent.put("is_outofdate", UserDataManager.getIns().isOutofDate() ? 1 : 0);
                        jcontent.put("version_name", BuildConfig.VERSION_NAME);
                        jcontent.put("version_code", BuildConfig.VERSION_CODE);
                        return rst;
                    }
                    else if(jsCmd.getType().equals("query_support_download"))
                    {
                        JSONObject rst_desc = new JSONObject();
                        JSONObject rst_cnt = new JSONObject();
                        rst_desc.put("type", "query_support_download");
                        rst_desc.put("content", rst_cnt);
                        // Answers 1 only when ConfigManager reports a portal app.
                        rst_cnt.put("is_support", ConfigManager.getIns().isPortalApp() ? 1 : 0);
                        return rst_desc;

                    } //刷新
                    else if(jsCmd.getType().equals("refresh"))
                    {
                        // Asks for the free game ids to be fetched again, and acknowledges at once
                        // without waiting for the result.
                        EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_REFRESHGAMEFREEIDS));
                        return new JSONObject();
                    }
                    else if(jsCmd.getType().equals("tip")) {
                        JSONObject jcontent = jsCmd.getContent();
                        if (jcontent != null) {
                            // Tips from the bridge with id userfragment_ad are ignored. Others
                            // show as a toast on the command's activity, if there is one.
                            if(!"userfragment_ad".equals(jsCmd.getAndroidJsId())) {
                                String msg = jcontent.getString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    if(jsCmd.getActivity() != null)
                                        Toast.makeText(jsCmd.getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        return new JSONObject();
                    }
                    else if(jsCmd.getType().equals("show_dot"))
                    {
                        JSONObject jcontent = jsCmd.getContent();
                        if (jcontent != null) {
                            // The dot shows only when show is 1 and an ad URL exists. For example,
                            // show 1 with an empty ad URL posts false.
                            String number = jcontent.getString("show");
                            if(!TextUtils.isEmpty(number))
                                EventBus.getDefault().post(new ShowDot(number.equals("1") && !TextUtils.isEmpty(UserDataManager.getIns().getAdUrl()), true));
                        }

                        return new JSONObject();
                    }
                    else if(jsCmd.getType().equals("get_usergame_list"))
                    {
                        // Replies with every user game as JSON. If building the reply fails,
                        // control falls through and the reply is null.
                        List<GameDataManager.GameItem> gamelist = GameDataManager.getIns().getGames(GameDataManager.EDataType.E_DATA_USER);
                        try {
                            JSONObject rst = new JSONObject();
                            JSONObject content = new JSONObject();
                            JSONArray jaGames = new JSONArray();

                            rst.put("type", "get_usergame_list");
                            rst.put("content", content);
                            content.put("games", jaGames);
                            for (int i = 0; i < gamelist.size(); i++) {
                                jaGames.put(gamelist.get(i).toJson());
                            }
                            return rst;
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    else if(jsCmd.getType().equals("check_api"))
                    {
                        JSONObject jcontent = jsCmd.getContent();
                        if(jcontent != null) {
                            JSONObject rst = new JSONObject();
                            JSONObject cbcontent = new JSONObject();

                            // Reports whether a command name is handled here. Only the eight names
                            // listed give 1. query and check_api themselves give 0, even though
                            // they have branches above.
                            String function = jcontent.getString("func");
                            rst.put("type", jsCmd.getType());
                            rst.put("content", cbcontent);
                            cbcontent.put("func", function);

                            if(function.equals("game_click") || function.equals("game_search_view")  ||
                                    function.equals("get_user_info") || function.equals("query_support_download") ||
                                    function.equals("refresh") || function.equals("tip") || function.equals("show_dot") ||
                                    function.equals("get_usergame_list")
                                    )
                            {
                                cbcontent.put("is_exist", "1");
                            }
                            else{
                                cbcontent.put("is_exist", "0");
                            }
                            return rst;
                        }
                    }
                    else {
                        // Any unmatched type still gets a reply, with its own type and function
                        // set to unknown.
                        JSONObject rst = new JSONObject();
                        JSONObject content = new JSONObject();
                        rst.put("type", jsCmd.getType());
                        rst.put("content", content);
                        content.put("function", "unknown");
                        return rst;
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Reached on a caught exception, or when a branch ends without returning.
                return null;
            }});
    }

    /**
     * Pushes a game_status_change command to the page for every changed id. Each id has its own
     * try, so one failing item does not stop the rest.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnGameStatusChange(UserGamesStatusChange event)
    {
        if(mAndroidJs == null || event.mChangList == null) return;
        for(int i=0; i < event.mChangList.size(); ++i)
        {
            int gameID = event.mChangList.get(i);
            try {
                JSONObject jGameItem = null;

                // 用户
                if(event.ncustomStatus == 0) {
                    List<GameDataManager.GameItem> userGames = GameDataManager.getIns().getGames(GameDataManager.EDataType.E_DATA_USER);
                    GameDataManager.GameItem item = null;
                    // Out-of-range positions are skipped. With five user games, position 5 sends
                    // nothing.
                    if (gameID >= 0 && gameID < userGames.size())
                        item = userGames.get(gameID);

                    if(item != null) {
                        jGameItem = item.toJson();
                        // 上报加速时间信息
                        if (jGameItem != null && item.isSpeeding())
                        {
                            // For a speeding game, the speed start time and the current time are
                            // both sent in milliseconds, so the page can work out how long it has
                            // been speeding.
                            long startSpeedTime = SpeedX.getIns().getSpeedControl().getStartSpeedTime();
                            long curTime = System.currentTimeMillis();
                            jGameItem.put("startSpeedTime", startSpeedTime);
                            jGameItem.put("curTime", curTime);
                        }
                    }
                }
                else // 非用户
                {
                    // Looks the game up with the true flag first. Only if that finds nothing does
                    // it fall back to the false flag, and then it forces gameStatus to 0.
                    GameDataManager.GameItem item = GameDataManager.getIns().getByGameID(gameID, true);
                    if (item != null) {
                        jGameItem = item.toJson();
                    } else {
                        item = GameDataManager.getIns().getByGameID(gameID, false);
                        if (item != null) {
                            jGameItem = item.toJson();
                            jGameItem.put("gameStatus", 0);
                        }
                    }
                }

                if(jGameItem != null) {
                    JSONObject jCmd = new JSONObject();
                    jCmd.put("type", "game_status_change");
                    jCmd.put("content", jGameItem);
                    mAndroidJs.CallJSCmd(jCmd.toString());
                }
            }catch (Exception e)
            {
            e.printStackTrace();

            }
        }
    }

    /**
     * Sends the whole user game list to the page as user_gamelist_change. It has the same shape as
     * the get_usergame_list reply, except for the type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUserListGameChange(UserGameListChange data)
    {
        List<GameDataManager.GameItem> gamelist = GameDataManager.getIns().getGames(GameDataManager.EDataType.E_DATA_USER);
        try {
            JSONObject rst = new JSONObject();
            JSONObject content = new JSONObject();
            JSONArray jaGames = new JSONArray();

            rst.put("type", "user_gamelist_change");
            rst.put("content", content);
            content.put("games", jaGames);
            for (int i = 0; i < gamelist.size(); i++) {
                jaGames.put(gamelist.get(i).toJson());
            }
            mAndroidJs.CallJSCmd(rst.toString());
            return ;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A non-static inner class, so its callbacks read and write the fragment's load state and
     * views directly.
     */
    public class MyWebViewClient extends WebViewClient {

        /**
         * 当页面加载完毕时调用
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only ING becomes OK. A main-frame error reported before the finish keeps the ERROR
            // state and the error page.
            if(mWebReqStatus.equals(WebReqStatus.WEB_REQ_STATUS_ING))
                 mWebReqStatus = WebReqStatus.WEB_REQ_STATUS_OK;
            mNetErrPage.setVisibility(mWebReqStatus.equals(WebReqStatus.WEB_REQ_STATUS_ERROR) ? View.VISIBLE
                    : View.INVISIBLE);
            mWebView.setVisibility(mWebReqStatus.equals(WebReqStatus.WEB_REQ_STATUS_OK) ?View.VISIBLE
                    : View.INVISIBLE);
            dismissLoading();
        }

        /**
         * 当开始加载页面时调用，就是刚进入页面的时候
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page start resets the state to ING, including retry reloads, so an earlier
            // ERROR or OK is dropped.
            mWebReqStatus = WebReqStatus.WEB_REQ_STATUS_ING;
        }

        /**
         * 当页面加载出错时调用
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failed page counts; a failed image or script of a loaded page does not.
            if(request.isForMainFrame())
                mWebReqStatus = WebReqStatus.WEB_REQ_STATUS_ERROR;
        }
    }

    /**
     * Used only after mLoadingDlg has been created in onCreateView.
     */
    private void showLoading(String desc)
    {
        mLoadingDlg.setTitle(desc);
        mLoadingDlg.show();
    }

    /**
     * Dismisses only if showing, so repeated page finishes do no harm.
     */
    private void dismissLoading(){
        if(mLoadingDlg.isShowing()) {
            mLoadingDlg.dismiss();
        }
    }
}
