/*
 * Exercises the game catalogue from the user's side: the portal page in the game tab, the
 * JavaScript bridge the page talks to, game search and its history, the My games list and its
 * action button, deleting games, and the free-game badges. Page, a WebView shadow, logs every URL
 * and script the app hands to any web view. js() plays the page by calling the bridge on a
 * background thread and reading the reply script the app evaluates, while pushes() reads the
 * scripts the app sends without being asked. pageLoads() plays the WebView engine by calling the
 * client's callbacks itself.
 */
package com.valvavia.fmspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.valvavia.fmspeed.AndroidJS.AndroidJS;
import com.valvavia.fmspeed.Control.LoadingDialog;
import com.valvavia.fmspeed.Control.OuterTipDialog;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.HistoryKeyManager;
import com.valvavia.fmspeed.SpeedModal.SpeedX;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Game catalogue jobs: the game tab, the JS bridge, search, My games, the game button, free games. */
@RunWith(AppRunner.class)
@Config(shadows = CatalogueJobsTest.Page.class)
public class CatalogueJobsTest {

    /**
     * The URL the game tab is expected to load first, and the one a refresh loads again.
     */
    private static final String HOME = "https://portal.speedapp.example/?version=1.2.1.2";

    /** Records every URL and script the app gives its web views, in order (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static and never cleared here, so counts the tests make, such as two loads of HOME,
         * assume each test begins with both lists empty.
         */
        static final List<String> loaded = new ArrayList<>();
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Logged before delegating, so the shadow's own last-URL tracking, which pageLoads
            // reads, still works.
            loaded.add(url);
            super.loadUrl(url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Every script is kept in order, including the reply callbacks js() looks for and the
            // pushes that pushes() collects.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    // ------------------------------------------------------------------ game tab

    @Test
    public void gameTabShowsThePortalPage() {
        MainActivity main = Host.main();
        WebView web = web(main);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("游戏加载中...", loading.getTitle());

        // Only a finished main-frame load hides the loading dialog and shows the page, and the
        // error page stays invisible.
        pageLoads(web, true);
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, main.mGameFragment.mNetErrPage.getVisibility());

        pageLoads(web, false, false);  // the page loads again, but one of its images fails
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, main.mGameFragment.mNetErrPage.getVisibility());
    }

    @Test
    public void gameTabTimeoutAndLoadErrorShowTheErrorPageWhoseRefreshReloads() {
        MainActivity main = Host.main();
        WebView web = web(main);
        View error = main.mGameFragment.mNetErrPage;
        // No engine callback is made here: sixty seconds on the clock with no page finish is what
        // triggers the timeout and the error page.
        Host.idle(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("游戏加载失败,请稍后重试", text(error, R.id.error_info));

        error.findViewById(R.id.refresh_btn_control).performClick();
        // Two loads of HOME: the first at start and the one the refresh button makes.
        assertEquals(2, Collections.frequency(Page.loaded, HOME));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A main-frame failure after the refresh shows the error page again, and the loading
        // dialog still closes.
        pageLoads(web, false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
    }

    // ------------------------------------------------------------------ JS bridge

    @Test
    public void bridgeAnswersThePageQueries() throws Exception {
        Host.server.setMenuPage("");
        Host.install("com.example.wzry", "3.81.1.8");
        MainActivity main = Host.main();
        String userId = Host.login("13800007001");
        WebView web = web(main);

        // js() returns the reply's data object, and the user fields come from the login made just
        // before.
        JSONObject user = js(web, "get_user_info", null).getJSONObject("content");
        assertEquals(userId, user.getString("user_id"));
        assertEquals("13800007001", user.getString("user_phone"));
        assertEquals("2050", user.getString("channel_id"));
        assertEquals(1, js(web, "query_support_download", null).getJSONObject("content").getInt("is_support"));
        // query answers with an empty data object, which is not the same as no answer: js()
        // returns null only when no reply came.
        assertEquals(0, js(web, "query", null).length());
        // check_api reports whether the bridge handles the named command; pay has no handler, and
        // calling pay directly names it as unknown.
        assertEquals("1", js(web, "check_api", "{\"func\":\"show_dot\"}").getJSONObject("content").getString("is_exist"));
        assertEquals("0", js(web, "check_api", "{\"func\":\"pay\"}").getJSONObject("content").getString("is_exist"));
        assertEquals("unknown", js(web, "pay", null).getJSONObject("content").getString("function"));
        // Only the installed game is listed as a user game, with its catalogue id.
        JSONArray games = js(web, "get_usergame_list", null).getJSONObject("content").getJSONArray("games");
        assertEquals(1, games.length());
        assertEquals(1001, games.getJSONObject(0).getInt("game_id"));
        assertEquals(0, js(web, "tip", "{\"msg\":\"已领取\"}").length());
        assertEquals("已领取", ShadowToast.getTextOfLatestToast());
        // show_dot from the game tab's page leaves the dot hidden; the ad page's command, in a
        // later test, is the one that shows it.
        js(web, "show_dot", "{\"show\":\"1\"}");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tab_user).findViewById(R.id.dot_img).getVisibility());
    }

    @Test
    public void bridgeGameClicksOpenWhatThePageAsksAndPushesReachIt() throws Exception {
        MainActivity main = Host.main();
        WebView web = web(main);

        // Each way of game_click opens something different: explorer opens the in-app WebActivity
        // with the page's url and title, explorer_default hands the url to a browser through
        // ACTION_VIEW, and activity names a screen.
        js(web, "game_click", "{\"way\":\"explorer\",\"param\":\"https://portal.speedapp.example/act.html\",\"title\":\"活动\"}");
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://portal.speedapp.example/act.html", page.getStringExtra("url"));
        assertEquals("活动", page.getStringExtra("title"));
        js(web, "game_click", "{\"way\":\"explorer_default\",\"param\":\"https://portal.speedapp.example/\"}");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://portal.speedapp.example/"), browser.getData());
        js(web, "game_click", "{\"way\":\"activity\",\"param\":\"login\"}");
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        // pay without a login asks first, and its positive button leads to login; after a login,
        // the same command opens the pay screen.
        js(web, "game_click", "{\"way\":\"activity\",\"param\":\"pay\"}");
        assertEquals("请登录以后再充值", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        Host.login("13800007002");
        js(web, "game_click", "{\"way\":\"activity\",\"param\":\"pay\"}");
        assertEquals(PayActivity.class.getName(), nextStarted(main));

        // a game not yet in My games: the third-party disclaimer, whose 下载 adds it, and the page hears of it
        assertEquals(0, js(web, "game_click", "{\"way\":\"byid\",\"param\":\"1004\"}").length());
        // The click answered at once with an empty object, while the disclaimer dialog waits for
        // the user.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof OuterTipDialog);
        tip.findViewById(R.id.download).performClick();
        // Adding the game is announced by two pushes, the new My games list and a status change
        // for the game, and both are awaited because they arrive after the tap.
        Host.waitUntil(() -> pushedList().contains(1004) && !pushes("game_status_change").isEmpty());
        assertEquals(1004, pushes("game_status_change").get(0).getInt("game_id"));
    }

    @Test
    public void bridgeIgnoresMalformedCommandsAndKeepsItsRules() throws Exception {
        // The menu page is a server setting shared across tests, so the finally block sets it
        // back.
        Host.server.setMenuPage("/web/ad.html");
        try {
            Host.install("com.example.wzry", "3.81.1.8");
            MainActivity main = Host.main();
            WebView web = web(main);
            // A click without content, or with an id that is not a number, gets no reply and opens
            // no screen.
            assertNull(js(web, "game_click", null));
            assertNull(js(web, "game_click", "{\"way\":\"byid\",\"param\":\"wzry\"}"));
            assertNull(shadowOf(main).getNextStartedActivity());

            // An empty tip message shows no toast, and a tip from the ad page shows none either.
            js(web, "tip", "{\"msg\":\"\"}");
            assertNull(ShadowToast.getLatestToast());
            // The third tab's fragment holds the ad web view.
            WebView ad = main.mList.get(2).getView().findViewById(R.id.web_view);
            js(ad, "tip", "{\"msg\":\"广告\"}");
            assertNull(ShadowToast.getLatestToast());

            View dot = main.findViewById(R.id.tab_user).findViewById(R.id.dot_img);
            // the 我的 tab asks for the menu again as it shows, in case the first answer came before its page existed
            main.findViewById(R.id.tab_user).performClick();
            Host.waitUntil(() -> Page.loaded.contains(Host.server.baseUrl() + "/web/ad.html"));
            js(ad, "show_dot", "{\"show\":\"1\"}");
            assertEquals(View.VISIBLE, dot.getVisibility());
            js(ad, "show_dot", "{\"show\":\"0\"}");
            assertEquals(View.INVISIBLE, dot.getVisibility());

            // the speeding game may not be updated
            GameDataManager.GameItem wzry = GameDataManager.getIns().getByGameID(1001, true);
            Host.idle();
            speeding(wzry);
            // called on the main thread here, so that the flag holds until the command is handled
            ((AndroidJS) shadowOf(web).getJavascriptInterface("AndroidJS"))
                    .doAsyncData("{\"callback\":\"cb\",\"data\":{\"type\":\"game_click\",\"content\":{\"way\":\"byid_update\",\"param\":\"1001\"}}}");
            Host.idle();
            assertEquals("请停止加速后再更新游戏", ShadowToast.getTextOfLatestToast());
            // The refused update leaves the game's force-update flag unset.
            assertFalse(wzry.isForceUpdate);
        } finally {
            Host.server.setMenuPage("");
        }
    }

    // ------------------------------------------------------------------ search

    @Test
    public void searchFindsGamesByNamePinyinInitialsAndTag() throws Exception {
        MainActivity main = Host.main();
        tab(main, 1).findViewById(R.id.search_edit_control).performClick();
        Activity search = Host.next(main);
        assertTrue(search instanceof SearchGameActivity);
        // One game each for a search by Chinese name, by full pinyin, by pinyin initials and by
        // tag.
        assertEquals(Arrays.asList("王者荣耀"), search(search, "王者"));
        assertEquals(Arrays.asList("和平精英"), search(search, "hepingjingying"));
        assertEquals(Arrays.asList("荒野行动"), search(search, "hyxd"));
        assertEquals(Arrays.asList("英雄联盟手游"), search(search, "lol"));
        // History is newest first: each search adds its key at the front.
        assertEquals(Arrays.asList("lol", "hyxd", "hepingjingying", "王者"), HistoryKeyManager.getIns().getData());
        assertEquals("lol", text(search.findViewById(R.id.history_pannel), R.id.label_item));

        // game_search_view opens a new search screen with the page's keywords already searched.
        js(web(main), "game_search_view", "{\"keywords\":\"原神\"}");
        Activity fromPage = Host.next(main);
        // Gives the new screen's result list time to fill before its rows are read.
        Host.idle(Duration.ofMillis(50));
        assertEquals(Arrays.asList("原神"), names(fromPage.findViewById(R.id.search_view)));
    }

    @Test
    public void searchHistoryEmptyKeyAndNoGame() {
        MainActivity main = Host.main();
        SearchGameActivity search = (SearchGameActivity) Host.start(new Intent(main, SearchGameActivity.class));
        // Clearing an empty history only says so, without a confirmation dialog.
        search.findViewById(R.id.clear_history_key).performClick();
        assertEquals("历史记录为空", ShadowToast.getTextOfLatestToast());

        // Fifteen keys in all: the history keeps 14, newest first, so key1 falls out, key2 is the
        // oldest left and 王者 leads.
        for (int i = 1; i <= 14; i++) {
            search(search, "key" + i);
        }
        search(search, "王者");
        List<String> history = HistoryKeyManager.getIns().getData();
        assertEquals(14, history.size());
        assertEquals("王者", history.get(0));
        assertEquals("key2", history.get(13));

        // An empty key returns to the history panel instead of showing results.
        search(search, "");
        assertEquals(View.VISIBLE, search.mInitPannel.getVisibility());
        assertEquals(View.GONE, search.mResultPannel.getVisibility());
        ((View) search.mHistoryPannel.getChildAt(0).findViewById(R.id.label_item)).performClick();
        // The tap on the first history label, 王者, searched that key again, and this wait lets the
        // results fill.
        Host.idle(Duration.ofMillis(50));
        assertEquals(View.VISIBLE, search.mResultPannel.getVisibility());
        assertEquals(Arrays.asList("王者荣耀"), names(search.findViewById(R.id.search_view)));

        search(search, "不存在的游戏");
        assertEquals(View.VISIBLE, search.mNoGamePannel.getVisibility());
        assertEquals(View.GONE, search.mResultPannel.getVisibility());
        // Reporting a missing game needs a login: without one the tap opens login, and after one
        // it opens the suggestion screen.
        search.mNoGamePannel.findViewById(R.id.tell_btn).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(search));
        Host.login("13800007003");
        search.mNoGamePannel.findViewById(R.id.tell_btn).performClick();
        assertEquals(SuggestActivity.class.getName(), nextStarted(search));

        search.findViewById(R.id.clear_history_key).performClick();
        // Clearing a non-empty history asks first, and the data stays until the positive button is
        // tapped.
        assertEquals("是否清空搜索历史记录", dialogText());
        assertEquals(14, HistoryKeyManager.getIns().getData().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertTrue(HistoryKeyManager.getIns().getData().isEmpty());
        // The history panel's first child hides once the history is emptied.
        assertEquals(View.GONE, search.mHistoryPannel.getChildAt(0).getVisibility());
    }

    // ------------------------------------------------------------------ My games

    @Test
    public void myGamesListTheirStatesAndTheFilterNarrowsThem() {
        // Installed packages become My games entries, and each row's button text gives that game's
        // state.
        Host.install("com.example.wzry", "3.81.1.8");
        Host.install("com.example.hpjy", "1.20.0");
        Host.install("com.example.ys", "4.2.0");
        MainActivity main = Host.main();
        RecyclerView list = myGames(main);
        // Sorted, because the test does not fix the list's row order.
        assertEquals(Arrays.asList("原神 适配中", "和平精英 加速", "王者荣耀 加速"), sorted(rows(list)));
        // At this installed version only 和平精英 shows the update labels.
        assertEquals(View.VISIBLE, row(list, "和平精英").findViewById(R.id.update_labels_pannel).getVisibility());
        assertEquals(View.GONE, row(list, "王者荣耀").findViewById(R.id.update_labels_pannel).getVisibility());

        EditText filter = tab(main, 1).findViewById(R.id.search_edit_control);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // The filter on the 加速 tab searches on the keyboard's search action, matches 原神 by ys, and
        // records the key in the search history.
        filter.setText("ys");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idle(Duration.ofMillis(100));
        assertEquals(Arrays.asList("原神 适配中"), rows(list));
        assertEquals(0, ((ViewGroup) row(list, "原神").findViewById(R.id.game_labels)).getChildCount());  // it has no tags
        assertEquals("ys", HistoryKeyManager.getIns().getData().get(0));
        // A key matching nothing empties the list and shows the tab's no-game panel.
        filter.setText("zzz");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idle(Duration.ofMillis(100));
        assertTrue(rows(list).isEmpty());
        assertEquals(View.VISIBLE, ((SpeedFragment) main.mList.get(1)).mNoGamePannel.getVisibility());
    }

    @Test
    public void withNoGamesTheEmptyPanelLeadsToTheGameTab() {
        MainActivity main = Host.main();
        main.findViewById(R.id.tab_speed).performClick();
        Host.idle(Duration.ofMillis(100));
        assertEquals(1, main.mViewPager.getCurrentItem());
        // With no games, the speed tab shows its empty panel, whose button moves the pager back to
        // the game tab at index 0.
        View empty = tab(main, 1).findViewById(R.id.no_user_game);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.findViewById(R.id.go_gamepage).performClick();
        assertEquals(0, main.mViewPager.getCurrentItem());
    }

    // ------------------------------------------------------------------ remove a game

    @Test
    public void deleteRemovesTheGameItsDownloadAndRowButNotWhileSpeeding() throws Exception {
        MainActivity main = Host.main();
        // Adding by id works before installs are allowed; the permissions are granted afterwards
        // so the download tapped below can start.
        js(web(main), "game_click", "{\"way\":\"byid\",\"param\":\"1001\"}");
        js(web(main), "game_click", "{\"way\":\"byid\",\"param\":\"1002\"}");
        allowInstallsAndStorage();
        RecyclerView list = myGames(main);
        GameDataManager.GameItem wzry = GameDataManager.getIns().getByGameID(1001, true);

        row(list, "王者荣耀").findViewById(R.id.btn_game_play).performClick();
        // Reads the task's file path before waiting, so the file can still be checked after the
        // task is gone.
        File file = new File(SpeedX.getIns().getTaskInfo(1001, wzry.getName(), wzry.resourceUrl).sPath);
        // the download runs on its own thread; the main looper stays still meanwhile
        for (int i = 0; SpeedX.getIns().getTaskInfo(1001, wzry.getName(), wzry.resourceUrl).nState != 2; i++) {
            assertTrue(i < 500);
            Thread.sleep(20);
        }
        assertTrue(file.exists());
        View delete = row(list, "王者荣耀").findViewById(R.id.del_pannel);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // One tap removes the downloaded file, the download task and the game entry, and all three
        // are checked right away.
        delete.performClick();
        assertFalse(file.exists());
        assertFalse(SpeedX.getIns().getTaskList().contains(1001));
        assertNull(GameDataManager.getIns().getByGameID(1001, true));
        Host.idle(Duration.ofMillis(100));
        assertEquals(Arrays.asList("和平精英 下载"), rows(list));
        // The page is told the new My games list, which now holds only 1002.
        Host.waitUntil(() -> pushedList().equals(Collections.singletonList(1002)));

        GameDataManager.GameItem hpjy = GameDataManager.getIns().getByGameID(1002, true);
        speeding(hpjy);
        row(list, "和平精英").findViewById(R.id.del_pannel).performClick();
        // While the game is speeding, delete only shows this dialog, and the game entry stays the
        // same object.
        assertEquals("游戏正在加速中，无法删除", dialogText());
        assertEquals(hpjy, GameDataManager.getIns().getByGameID(1002, true));
    }

    // ------------------------------------------------------------------ the game button

    @Test
    @Config(qualifiers = "h1000dp")
    public void gameButtonOuterTipsDownloadQueueAndPause() throws Exception {
        // row() and rows() see only the RecyclerView's attached children, so the h1000dp screen is
        // tall enough for all four rows to be laid out.
        MainActivity main = Host.main();
        WebView web = web(main);
        js(web, "game_click", "{\"way\":\"byid\",\"param\":\"9999\"}");
        assertEquals("该游戏不存在", ShadowToast.getTextOfLatestToast());
        // A game that exists but cannot be downloaded is refused with a toast and never added to
        // My games.
        js(web, "game_click", "{\"way\":\"byid\",\"param\":\"1005\"}");
        assertEquals("该游戏暂不支持下载", ShadowToast.getTextOfLatestToast());
        assertNull(GameDataManager.getIns().getByGameID(1005, true));

        // downloading first needs the permission to install apps
        for (String id : new String[]{"1001", "1002", "1003"}) {
            js(web, "game_click", "{\"way\":\"byid\",\"param\":\"" + id + "\"}");
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());
        }
        // For a game outside My games, the tap goes through the disclaimer, whose download button
        // then shows a toast about the permission.
        js(web, "game_click", "{\"way\":\"byid\",\"param\":\"1004\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        assertEquals("请打开未知应用安装权限", ShadowToast.getTextOfLatestToast());

        allowInstallsAndStorage();
        RecyclerView list = myGames(main);
        // All four games were added even though every download was refused.
        assertEquals(Arrays.asList("原神 下载", "和平精英 下载", "王者荣耀 下载", "荒野行动 下载"), sorted(rows(list)));
        // Tapping all four starts the downloads; 荒野行动, tapped last, is left waiting.
        for (String name : new String[]{"王者荣耀", "和平精英", "原神", "荒野行动"}) {
            row(list, name).findViewById(R.id.btn_game_play).performClick();
        }
        assertEquals(GameDataManager.GAME_STATUS_DOWNLOADING, status(1001));
        assertEquals(GameDataManager.GAME_STATUS_DOWNLOADING, status(1003));
        assertEquals(GameDataManager.GAME_STATUS_WAIT, status(1004));
        // Tapping a waiting game takes it out of the queue and tapping a downloading one stops it,
        // and both go back to not downloaded.
        row(list, "荒野行动").findViewById(R.id.btn_game_play).performClick();
        assertEquals(GameDataManager.GAME_STATUS_UNDOWNLOAD, status(1004));
        row(list, "王者荣耀").findViewById(R.id.btn_game_play).performClick();
        assertEquals(GameDataManager.GAME_STATUS_UNDOWNLOAD, status(1001));
    }

    @Test
    public void gameButtonSpeedGatesAndTheSpeedingScreen() {
        Host.install("com.example.wzry", "3.81.1.8");
        Host.install("com.example.hpjy", "1.24.13");
        Host.install("com.example.ys", "4.2.0");
        MainActivity main = Host.main();
        RecyclerView list = myGames(main);

        // Each gate shows its own dialog: a game still being adapted, a user who is not logged in,
        // and a logged-in user with no speed time left, whose positive button opens the pay
        // screen.
        row(list, "原神").findViewById(R.id.btn_game_play).performClick();
        assertEquals("[原神]正在努力适配中...", dialogText());
        row(list, "王者荣耀").findViewById(R.id.btn_game_play).performClick();
        assertEquals("加速此游戏需要开通或登录会员账号喔~", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        Host.login("13800007004");
        row(list, "王者荣耀").findViewById(R.id.btn_game_play).performClick();
        assertEquals("加速时长不足,请充值", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertEquals(PayActivity.class.getName(), nextStarted(main));

        // 和平精英 passes every gate for this user and opens the speeding screen with its game id in
        // the gameId extra.
        row(list, "和平精英").findViewById(R.id.btn_game_play).performClick();
        Intent speed = shadowOf(main).getNextStartedActivity();
        assertEquals(SpeedingActivity.class.getName(), speed.getComponent().getClassName());
        assertEquals(1002, speed.getIntExtra("gameId", 0));

        // a speeding game whose update is being unpacked reopens its speeding screen
        GameDataManager.GameItem wzry = GameDataManager.getIns().getByGameID(1001, true);
        Host.idle();
        wzry.setGameStatus(GameDataManager.GAME_STATUS_UNZIPING);
        speeding(wzry);
        row(list, "王者荣耀").findViewById(R.id.btn_game_play).performClick();
        speed = shadowOf(main).getNextStartedActivity();
        assertEquals(SpeedingActivity.class.getName(), speed.getComponent().getClassName());
        assertEquals(1001, speed.getIntExtra("gameId", 0));
    }

    @Test
    public void gameButtonUnpacksAndInstallsADownloadedGame() throws Exception {
        allowInstallsAndStorage();
        MainActivity main = Host.main();
        js(web(main), "game_click", "{\"way\":\"byid\",\"param\":\"1001\"}");
        // With installs allowed up front, one click carries the game through download and
        // unpacking to the installing state and the system installer.
        Host.waitUntil(() -> status(1001) == GameDataManager.GAME_STATUS_INSTALLING);
        // installerOpened consumes one started intent per call, so each poll drops any other
        // screen started in the meantime.
        Host.waitUntil(() -> installerOpened(main));
        RecyclerView list = myGames(main);
        backFromInstaller(main);
        Host.idle(Duration.ofMillis(100));
        // Coming back without installing leaves the row offering to install again.
        assertEquals(Arrays.asList("王者荣耀 安装"), rows(list));

        row(list, "王者荣耀").findViewById(R.id.btn_game_play).performClick();
        assertEquals(GameDataManager.GAME_STATUS_INSTALLING, status(1001));
        Host.waitUntil(() -> installerOpened(main));

        // a downloaded package not yet unpacked (as a failed unpack leaves it) is unpacked, then installed
        backFromInstaller(main);
        // The status is set directly, and the row's button text follows once the list redraws.
        GameDataManager.getIns().getByGameID(1001, true).setGameStatus(GameDataManager.GAME_STATUS_DOWNLOADED);
        Host.idle(Duration.ofMillis(100));
        assertEquals(Arrays.asList("王者荣耀 解析"), rows(list));
        row(list, "王者荣耀").findViewById(R.id.btn_game_play).performClick();
        Host.waitUntil(() -> installerOpened(main));
        assertEquals(GameDataManager.GAME_STATUS_INSTALLING, status(1001));
    }

    // ------------------------------------------------------------------ free games

    @Test
    public void refreshFromThePageMovesTheFreeBadges() throws Exception {
        Host.install("com.example.wzry", "3.81.1.8");
        Host.install("com.example.hpjy", "1.24.13");
        MainActivity main = Host.main();
        RecyclerView list = myGames(main);
        assertEquals(View.VISIBLE, badge(list, "和平精英"));
        assertEquals(View.INVISIBLE, badge(list, "王者荣耀"));
        try {
            // The server's free set is shared, so the finally block restores the single free game,
            // 1002, that the first assertions saw.
            Host.server.setFreeIds(1001);
            // A refresh from the page refetches the free set, and the badges move only after the
            // list redraws, hence waitFrames.
            js(web(main), "refresh", null);
            waitFrames(() -> badge(list, "王者荣耀") == View.VISIBLE);
            assertEquals(View.INVISIBLE, badge(list, "和平精英"));

            // An empty free set clears every badge.
            Host.server.setFreeIds();
            js(web(main), "refresh", null);
            waitFrames(() -> badge(list, "王者荣耀") == View.INVISIBLE);
            assertEquals(View.INVISIBLE, badge(list, "和平精英"));
        } finally {
            Host.server.setFreeIds(1002);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static WebView web(MainActivity main) {
        return main.mGameFragment.getView().findViewById(R.id.web_view);
    }

    /** The WebView engine's part: it reports the page it was last given as loaded, or as failed. */
    private static void pageLoads(WebView web, boolean ok) {
        pageLoads(web, ok, true);
    }

    /** As above; with mainFrame false, what fails is not the page but one of its images. */
    static void pageLoads(WebView web, boolean ok, boolean mainFrame) {
        // Robolectric's WebView loads nothing, so the engine's callbacks are called directly on
        // the client the app set, for the URL it last loaded.
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, url, null);
        if (!ok) {
            // A dynamic proxy stands in for the request: it answers getUrl and isForMainFrame and
            // returns null for every other method, so a client calling a method that returns a
            // primitive would get a NullPointerException.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class},
                    (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                            : method.getName().equals("isForMainFrame") ? mainFrame : null);
            client.onReceivedError(web, request, new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return WebViewClient.ERROR_HOST_LOOKUP;
                }

                @Override
                public CharSequence getDescription() {
                    return "net::ERR_NAME_NOT_RESOLVED";
                }
            });
        }
        // Finished is reported after an error as well, so the app's own record of the error
        // decides what shows.
        client.onPageFinished(web, url);
    }

    /**
     * The page's part: window.AndroidJS.doAsyncData(json), called on the bridge's own thread. Returns the data
     * the app answered through the callback, or null when it answered nothing.
     */
    private static JSONObject js(WebView web, String type, String content) throws Exception {
        // Builds the envelope the page would send, with content spliced in raw, so content must
        // already be JSON. For type tip and content {"msg":"x"} the result is
        // {"callback":"cb","data":{"type":"tip","content":{"msg":"x"}}}.
        String json = "{\"callback\":\"cb\",\"data\":{\"type\":\"" + type + "\""
                + (content == null ? "" : ",\"content\":" + content) + "}}";
        AndroidJS bridge = (AndroidJS) shadowOf(web).getJavascriptInterface("AndroidJS");
        // Only scripts added after this index can be the reply to this call.
        int from = Page.scripts.size();
        // Called on a separate thread named JavaBridge, off the main thread like a page's calls;
        // join waits for doAsyncData itself, not for work it posts.
        Thread thread = new Thread(() -> bridge.doAsyncData(json), "JavaBridge");
        thread.start();
        thread.join();
        // Up to ten rounds of running the main looper and sleeping 20 ms; the first script that
        // calls cb gives the answer, and if none appears the result is null.
        for (int i = 0; i < 10; i++) {
            Host.idle();
            // Copied before iterating, since the main looper just run, or another thread, may have
            // appended to the list.
            for (String script : new ArrayList<>(Page.scripts.subList(from, Page.scripts.size()))) {
                if (script.startsWith("javascript:cb(")) {
                    return argument(script).getJSONObject("data");
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The contents the app pushed to the page's AndroidJsCallBack under this type, oldest first. */
    private static List<JSONObject> pushes(String type) {
        List<JSONObject> list = new ArrayList<>();
        try {
            // Scans every script since the test began, not only those after some call, so earlier
            // pushes count too.
            for (String script : Page.scripts) {
                if (script.startsWith("javascript:AndroidJsCallBack(")) {
                    JSONObject data = argument(script).getJSONObject("data");
                    if (type.equals(data.optString("type"))) {
                        list.add(data.getJSONObject("content"));
                    }
                }
            }
        } catch (Exception e) {
            // Wrapped as an unchecked error so pushes can be called inside the waitUntil
            // conditions.
            throw new AssertionError(e);
        }
        return list;
    }

    /** The game ids of the last My-games list pushed to the page. */
    private static List<Integer> pushedList() {
        List<JSONObject> list = pushes("user_gamelist_change");
        List<Integer> ids = new ArrayList<>();
        // With no list push yet the result is empty; otherwise only the latest push counts.
        if (!list.isEmpty()) {
            JSONArray games = list.get(list.size() - 1).optJSONArray("games");
            for (int i = 0; i < games.length(); i++) {
                ids.add(games.optJSONObject(i).optInt("game_id"));
            }
        }
        return ids;
    }

    private static JSONObject argument(String script) throws Exception {
        // Takes the text between the first '(' and the last ')', a JavaScript string literal, and
        // parses it as the only element of a JSON array to undo its escaping, then parses that
        // string as an object. For javascript:cb("{\"data\":{}}") this gives the object
        // {"data":{}}.
        String quoted = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }


    /** The user has allowed this app to install apps and to use storage. */
    private static void allowInstallsAndStorage() {
        // Grants both the install-packages permission and the storage permissions, so game
        // downloads neither open the unknown-sources settings nor fail on storage.
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The game as the acceleration leaves it while it runs (its own jobs test that). The one-second status poll
     * clears the flag for a game no VPN backs, so the caller acts before the main looper runs again.
     */
    private static void speeding(GameDataManager.GameItem game) {
        game.setGameStatus(GameDataManager.GAME_STATUS_SPEEDING);
    }

    /** The user leaves the system installer without installing: the main screen pauses and resumes. */
    private static void backFromInstaller(Activity main) {
        // A pause followed by a resume, with no installer shown, is all the main screen sees of
        // that trip.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    private static int status(int gameId) {
        return GameDataManager.getIns().getByGameID(gameId, true).getGameStatus();
    }

    private static boolean installerOpened(Activity main) {
        // Consumes the next started intent, whatever it is, and only an APK-typed intent counts as
        // the installer.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent != null && "application/vnd.android.package-archive".equals(intent.getType());
    }

    private static View tab(MainActivity main, int page) {
        // In mList, index 0 is the game tab, 1 the 加速 tab with My games, and 2 the 我的 tab with the
        // ad page.
        return main.mList.get(page).getView();
    }

    /** Shows the 加速 tab and returns its My games list. */
    private static RecyclerView myGames(MainActivity main) {
        main.findViewById(R.id.tab_speed).performClick();
        // 100 ms on the clock lets the pager switch and the list lay out its rows.
        Host.idle(Duration.ofMillis(100));
        return tab(main, 1).findViewById(R.id.speed_view);
    }

    /** Types the key and presses the keyboard's search key; returns the names listed. */
    private static List<String> search(Activity search, String key) {
        EditText edit = search.findViewById(R.id.search_edit_control);
        edit.setText(key);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // 50 ms lets the result list fill before its rows are read.
        Host.idle(Duration.ofMillis(50));
        return names(search.findViewById(R.id.search_view));
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.game_name));
        }
        return names;
    }

    /** Each row as "name button-text". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.game_name) + " " + text(list.getChildAt(i), R.id.btn_game_play_text));
        }
        return rows;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.game_name))) {
                return list.getChildAt(i);
            }
        }
        // Fails with the rows that are present, to show what was there instead.
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    private static int badge(RecyclerView list, String name) {
        return row(list, name).findViewById(R.id.time_limit_free).getVisibility();
    }

    /** Waits for the condition while the lists redraw (their frames need the main looper's clock to move). */
    private static void waitFrames(java.util.function.BooleanSupplier condition) {
        Host.waitUntil(() -> {
            Host.idle(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list.
        Collections.sort(list);
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // Reads the app's own dialogs, which show their message in content_text, so the latest
        // dialog must be one of them.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content_text);
    }

    private static String nextStarted(Activity from) {
        // Consumes the next started intent, and throws a NullPointerException when there is none.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }
}
