/*
 * Robolectric tests that drive the app through Host (launch, next, idle, start, main, install) and
 * check startup. They cover the privacy dialog and its countdown, declining it, the welcome pager,
 * the main screen's server calls and game list, offline panes, the storage permission, tabs and
 * back, the background notice and analytics events. Runner extends AppRunner with one more
 * instrumented class and an interceptor for System.exit. A decline can then be read from the
 * "app.exit" system property instead of ending the JVM. Each test reads results through
 * Robolectric shadows (dialogs, toasts, started activities, WebView calls) rather than the screen.
 */
package com.valvavia.fmspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.fmspeed.Control.PolicyDialog;
import com.valvavia.fmspeed.Manager.ConfigManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.List;

@RunWith(StartupJobsTest.Runner.class)
public class StartupJobsTest {

    /**
     * AppRunner, where the launcher's System.exit ends no JVM: Robolectric leaves the call alone in app code, so
     * the launcher's classes are instrumented and the call intercepted, its status recorded in "app.exit".
     */
    public static class Runner extends AppRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The full class name serves as a package prefix, so LauncherActivity and its nested
            // and anonymous classes (LauncherActivity$1 and so on) are rewritten. Without this,
            // their System.exit call would run unchanged and end the test JVM.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedPackage(LauncherActivity.class.getName())
                    .build();
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            // Added after the base runner's interceptors, which all stay in effect.
            all.add(new ExitInterceptor());
            return all;
        }
    }

    public static class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            // The MethodRef matches every System.exit call in instrumented code, whatever the
            // status.
            super(new MethodRef(System.class, "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // This is the reflective path: params[0] is the boxed int status, and null is returned
            // because exit is void.
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // This is the invokedynamic path: the call site's type, (int)void, finds the static
            // exit below. Both paths therefore record the same way; any other type gives
            // NoSuchMethodException.
            return MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", type);
        }

        static void exit(int status) {
            // System.exit(0) stores "0". The JVM keeps running, so app code after the exit call
            // runs on.
            System.setProperty("app.exit", String.valueOf(status));
        }
    }

    @Test
    public void policyAgreeCountsDownThenStartsAnalyticsAndMain() {
        // The value is written before the launch, so the app reads it during startup.
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c1a9e7b3d4c60");
        Activity launcher = Host.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PolicyDialog);
        Button agree = dialog.findViewById(R.id.agree);
        // The label counts down the remaining seconds while the button is disabled: "5s" at first,
        // "4s" after 1 s, and enabled after 5 s in all.
        assertEquals("同意(5s)", agree.getText().toString());
        assertFalse(agree.isEnabled());
        Host.idle(Duration.ofSeconds(1));
        assertEquals("同意(4s)", agree.getText().toString());
        Host.idle(Duration.ofSeconds(4));
        assertTrue(agree.isEnabled());
        agree.performClick();
        // Only the agree click starts analytics. StatService becomes authorized and
        // ValvaviaDataAPI gets its channel, PID and a non-empty OAID.
        assertTrue(StatService.isAuthorized());
        assertEquals("2050", ValvaviaDataAPI.sharedInstance().getChannel());
        assertEquals("fmspeed", ValvaviaDataAPI.sharedInstance().getPID());
        assertFalse(ValvaviaDataAPI.sharedInstance().getOAID().isEmpty());
        // 100 ms of idle lets the posted start of the next activity run before Host.next reads it.
        Host.idle(Duration.ofMillis(100));
        Activity main = Host.next(launcher);
        assertTrue(main instanceof MainActivity);
        // The first start after agreeing passes check_permission, and MainActivity requests a
        // permission at once.
        assertTrue(main.getIntent().getBooleanExtra("check_permission", false));
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        // A second launch must not show the dialog again, so the shown-dialog count stays
        // unchanged and it goes straight to MainActivity.
        int shown = ShadowDialog.getShownDialogs().size();
        Activity second = Host.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        Host.idle(Duration.ofMillis(100));
        assertTrue(Host.next(second) instanceof MainActivity);
    }

    @Test
    public void policyLinksOpenWebPagesAndDeclineEndsTheApp() {
        // Cleared first, so the "0" checked below can only come from this test's decline.
        System.clearProperty("app.exit");
        Activity launcher = Host.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.content);
        // The policy text carries exactly two ClickableSpans. Each opens an activity with a
        // WebView that loads its own page, with a timespan query.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        Activity web = Host.next(launcher);
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("https://fx.vendor.example/mobile/mobile.html?timespan="));
        links[1].onClick(content);
        web = Host.next(launcher);
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("https://fx.vendor.example/mobile?timespan="));
        // Neither a touch outside nor back dismisses the dialog; only the disagree button ends it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Declining finishes the launcher and calls System.exit(0), which ExitInterceptor records
        // instead of ending the JVM.
        dialog.findViewById(R.id.disagree).performClick();
        Host.idle(Duration.ofMillis(100));
        assertTrue(launcher.isFinishing());
        assertEquals("0", System.getProperty("app.exit"));
        // No activity is started after the decline.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void welcomePagerLastPageOpensMain() {
        Activity welcome = Host.start(new Intent(Host.app(), WelcomeActivity.class));
        // The ViewPager is the first child of the container with that id, not the container
        // itself.
        ViewPager pager = (ViewPager) ((ViewGroup) welcome.findViewById(R.id.activity_common_view_pager)).getChildAt(0);
        assertEquals(4, pager.getAdapter().getCount());
        // The first of the four pages hides its button; only the last page shows it.
        assertEquals(View.INVISIBLE, pager.getChildAt(0).findViewById(R.id.item_btn).getVisibility());
        pager.setCurrentItem(3);
        // Idle lets the pager lay out the pages around index 3.
        Host.idle();
        View last = null;
        // ViewPager keeps only the pages near the current one as children, and not in page order,
        // so the visible button is found by scanning. If none is visible, last stays null and the
        // click throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.item_btn);
            if (button.getVisibility() == View.VISIBLE) last = button;
        }
        last.performClick();
        assertTrue(Host.next(welcome) instanceof MainActivity);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void mainScreenLoadsFromServerAndFindsInstalledGames() {
        // With this package installed, the speed tab later lists exactly one game for it.
        Host.install("com.example.wzry", null);
        MainActivity main = Host.main();
        // Kept so the check at the end can show that starting MainActivity again leaves the static
        // device id unchanged.
        String deviceId = MainActivity.DEVICE_ID;
        assertFalse(deviceId.isEmpty());
        // The wait ends once the config text is loaded; only then are both server endpoints
        // checked for calls.
        Host.waitUntil(() -> ConfigManager.mGuidText != null);
        assertFalse(Host.server.calls("/openapi/speedup/mg/getModel").isEmpty());
        assertFalse(Host.server.calls("/api/mg/appMenu").isEmpty());
        main.findViewById(R.id.tab_speed).performClick();
        Host.idle();
        RecyclerView games = main.findViewById(R.id.speed_view);
        assertEquals(1, games.getAdapter().getItemCount());
        assertEquals("王者荣耀", ((TextView) games.getChildAt(0).findViewById(R.id.game_name)).getText().toString());
        List<String> receivers = new ArrayList<>();
        // Receivers are compared by simple class name, since their classes are not referenced
        // here.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receivers.add(w.broadcastReceiver.getClass().getSimpleName());
        }
        assertTrue(receivers.containsAll(Arrays.asList("AppStatusListener", "NetWorkListener")));
        Host.start(new Intent(Host.app(), MainActivity.class));
        assertEquals(deviceId, MainActivity.DEVICE_ID);
    }

    @Test
    public void offlineShowsNetErrorPanes() {
        MainActivity main = Host.main();
        // Online, neither page shows its error pane.
        assertEquals(0, errorPanes(main));
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no networks left, the CONNECTIVITY_ACTION broadcast makes both the game page and
        // the speed page show their error panes, hence 2.
        shadowOf(cm).clearAllNetworks();
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(2, errorPanes(main));
    }

    @Test
    public void networkGoneWhileListedLeavesTheOthersOnline() {
        MainActivity main = Host.main();
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network whose info is null must be skipped, not taken as offline, so the other
        // networks keep every pane hidden.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(99), null);  // dropped before its info was asked
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(0, errorPanes(main));
    }

    /** How many pages (of the game and speed tabs) show their net-error pane. */
    private static int errorPanes(Activity main) {
        int visible = 0;
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Some pages have no net_err_page, and a pane counts only when both present and
            // VISIBLE.
            View pane = pager.getChildAt(i).findViewById(R.id.net_err_page);
            if (pane != null && pane.getVisibility() == View.VISIBLE) visible++;
        }
        return visible;
    }

    @Test
    public void storagePermissionRefusedShowsToast() {
        // Only with check_permission set does MainActivity ask, and the request must include
        // WRITE_EXTERNAL_STORAGE.
        Activity main = Host.start(new Intent(Host.app(), MainActivity.class).putExtra("check_permission", true));
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The result is delivered directly, as if the user refused, and MainActivity answers with
        // a toast.
        main.onRequestPermissionsResult(MainActivity.RW_PERMISSION_CODE, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("用户授权失败,请打开用户读写权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsAndSwipesSwitchPagesAndBackGoesToThePageFirst() {
        MainActivity main = Host.main();
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        main.findViewById(R.id.tab_user).performClick();
        Host.idle();
        // Tab order on the pager is game 0, speed 1, user 2.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(selected(main, R.id.tab_user) && !selected(main, R.id.tab_game));
        // A swipe, simulated by setCurrentItem, moves the highlight as a tab click does, with no
        // idle needed.
        pager.setCurrentItem(1);
        assertTrue(selected(main, R.id.tab_speed) && !selected(main, R.id.tab_user));
        main.findViewById(R.id.tab_game).performClick();
        assertEquals(0, pager.getCurrentItem());
        // On the game page, back first asks the web page through BrowserBack(). A reply of "1"
        // means the page went back itself, and the task stays. A reply of "null" moves the task
        // back without finishing the activity.
        main.onBackPressed();
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.web_view));
        assertEquals("javascript:BrowserBack()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void leavingTheForegroundShowsTheBackgroundNotice() {
        MainActivity main = Host.main();
        // A second of idle in the foreground must not raise the notice.
        Host.idle(Duration.ofSeconds(1));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The user tab is chosen so back moves the task to the background directly, without asking
        // the web page as on the game tab.
        main.findViewById(R.id.tab_user).performClick();
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = am.getRunningAppProcesses().get(0);
        // Marking the process as cached makes the app look backgrounded, and within one second of
        // idle the "<app name>已进入后台运行" toast appears.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        Host.idle(Duration.ofSeconds(1));
        assertEquals(Host.app().getString(R.string.app_name) + "已进入后台运行", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clicksReachAnalyticsWithTheirFields() throws Exception {
        // The policy is agreed first, which is when ValvaviaDataAPI is set up (see the first
        // test).
        Activity main = agreePolicy();
        main.findViewById(R.id.tab_user).performClick();
        Activity searching = Host.start(new Intent(Host.app(), SearchGameActivity.class));
        TextView edit = searching.findViewById(R.id.text_edit).findViewById(R.id.search_edit_control);
        edit.setText("王者");
        // The search action sends a game_search event whose key property is the typed text.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<ValvaviaDataAPI.Event> events = ValvaviaDataAPI.sharedInstance().getEvents();
        // Exactly two events are recorded: the user-tab click, then the search.
        assertEquals(2, events.size());
        ValvaviaDataAPI.Event tab = events.get(0);
        // Name, category and label are joined with '/' so one assertion checks all three.
        assertEquals("appclick/click/appclick", tab.name + "/" + tab.category + "/" + tab.label);
        assertEquals("appclick", tab.properties.getString("click_tag"));
        assertEquals("我的", tab.properties.getString("click_label"));
        ValvaviaDataAPI.Event search = events.get(1);
        assertEquals("game_search/search", search.name + "/" + search.category);
        assertEquals("王者", search.properties.getString("key"));
    }

    /** The first launch: the privacy policy is agreed once its countdown is over; returns the main screen. */
    private static Activity agreePolicy() {
        Activity launcher = Host.launch();
        // The agree button only works after the five-second countdown; a click before it would be
        // ignored.
        Host.idle(Duration.ofSeconds(5));
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        Host.idle(Duration.ofMillis(100));
        return Host.next(launcher);
    }

    private static boolean selected(Activity main, int tab) {
        TextView text = main.findViewById(tab).findViewById(R.id.tabitem_btn_text);
        // A tab counts as selected when its label is drawn in gold_text; the other tabs use a
        // different color.
        return text.getCurrentTextColor() == main.getResources().getColor(R.color.gold_text);
    }
}
