/*
 * Runs the app's acceleration flows end to end under a Robolectric runner. Host installs packages,
 * logs users in and drives the main looper, and Host.server records every request by path and
 * holds the account state the tests set. Each test taps through the real screens and dialogs, then
 * plays Android's part by hand. It answers the VPN consent, delivers the queued start and stop
 * service intents to the bound VpnModule, and releases the heartbeat thread's timed wait through
 * reflection. Assertions read dialog text, widget text, the recorded request parameters and the
 * state of the shadowed proxy engine and VPN builder.
 */
package com.valvavia.fmspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.SpeedModal.SpeedControl;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.SpeedModal.VpnModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import IPProxy.ProxyHandler;
import shadows.ShadowProxyHandler;
import shadows.ShadowVpnServiceBuilder;

/** Start, switch, stop, launch the game, guide, heartbeat, speed info. */
@RunWith(AppRunner.class)
public class AccelerationJobsTest {
    private static final String WZRY = "com.example.wzry";  // 1001 王者荣耀, paid
    private static final String HPJY = "com.example.hpjy";  // 1002 和平精英, free
    /**
     * Request paths whose recorded parameters the tests read through last() and Host.server.calls.
     */
    private static final String LINE = "/openapi/speedup/v4/getVpnLine.do";
    private static final String BEAT = "/openapi/speedup/v1/beatHeart.do";
    private static final String DISCONN = "/openapi/speedup/v1/disconn.do";
    /** The server's versions, so that installed games are up to date. */
    private static final Map<String, String> VERSIONS =
            Map.of(WZRY, "3.81.1.8", HPJY, "1.24.13", "com.example.ys", "4.2.0", "com.example.lolm", "5.1.0");

    private final Application app = (Application) Host.app();
    /**
     * JUnit makes a fresh instance for each test, so consent is answered at most once per test and
     * later starts find the VPN prepared.
     */
    private boolean vpnPrepared;
    /**
     * Raised before each onStartCommand, so every delivered start gets a new id, as on a device.
     */
    private int startId;

    // ---------------------------------------------------------------- start

    @Test
    public void startAcceleratesAnInstalledGame() {
        MainActivity main = mainWith(WZRY);
        String user = Host.login("13900001601");
        // Credits an hour, given in milliseconds; backTo then waits until the app has fetched that
        // time.
        Host.server.creditTime(user, 3600_000L, 30);
        backTo(main);
        Activity speeding = speedUp(main, "王者荣耀");

        // the best line: node 3 answers no ping (its lag must not make it look near), node 1 is nearest
        assertEquals("1", last(LINE).get("configid"));
        assertEquals("0", text(speeding, R.id.lost_package_text));
        ShadowProxyHandler engine = ShadowProxyHandler.latest();
        assertEquals("127.0.0.1", engine.getHost());
        assertEquals("u" + user, engine.getUsername());
        assertEquals(Host.server.tunnelPort(), engine.getPort());
        assertTrue(engine.isConnected());
        assertEquals("[203.0.113.0/24=2, 198.51.100.7=1, 192.168.0.0/16=0]", engine.getFilterRules().toString());
        assertEquals(WZRY, ShadowVpnServiceBuilder.getLast().getAllowedApplications().get(0));
        assertNotNull(ShadowVpnServiceBuilder.getLast().getTunFile());
        // The first beat goes out at start, before the first 180 s wait, so exactly one is
        // recorded here.
        waitFor(() -> Host.server.calls(BEAT).size() == 1);
        assertEquals("100", text(speeding, R.id.speed_progress_info_text));
        // The pattern only needs the timer to have moved past zero but not beyond nine seconds,
        // both on the button and in the main list row.
        waitFor(() -> text(speeding, R.id.btn_stop).matches("停止加速 00:00:0[1-9]"));
        waitFor(() -> row(main, "王者荣耀").matches("00:00:0[1-9]"));
    }

    @Test
    public void speedGatesLeadToLoginPayOrTheAdaptingText() {
        MainActivity main = mainWith(WZRY, HPJY, "com.example.ys");
        // tap returns null here because the gate shows a dialog instead of starting a screen.
        assertNull(tap(main, "王者荣耀"));
        assertEquals("加速此游戏需要开通或登录会员账号喔~", dialogText());
        click(R.id.positive_btn);
        assertEquals(LoginActivity.class.getName(), nextStarted());

        Host.login("13900001602");  // no time
        assertNull(tap(main, "王者荣耀"));
        assertEquals("加速时长不足,请充值", dialogText());
        click(R.id.positive_btn);
        assertEquals(PayActivity.class.getName(), nextStarted());

        assertNull(tap(main, "原神"));
        assertEquals("[原神]正在努力适配中...", dialogText());
        assertTrue(tap(main, "和平精英") instanceof SpeedingActivity);  // free: no time needed
    }

    @Test
    public void refusedVpnConsentEndsTheStart() {
        MainActivity main = mainWith(HPJY);
        Host.login("13900001603");
        Activity speeding = tap(main, "和平精英");
        // Answers the consent request with a refusal instead of calling grantVpn, so the VPN is
        // never prepared.
        shadowOf(speeding).receiveResult(consentRequest(speeding).intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals("VPN服务未授权", dialogText());
        click(R.id.positive_btn);
        assertTrue(speeding.isFinishing());
        // No VPN builder was ever used, so no tunnel was set up.
        assertNull(ShadowVpnServiceBuilder.getLast());
    }

    @Test
    public void serverListFailuresEndTheScreen() throws IOException {
        MainActivity main = mainWith(HPJY, "com.example.lolm");
        String user = Host.login("13900001604");
        Host.server.creditTime(user, 3600_000L, 30);
        backTo(main);
        Activity empty = tap(main, "英雄联盟手游");  // no node serves its region
        waitFor(() -> "加速器节点为空，无法加速".equals(dialogText()));
        click(R.id.positive_btn);
        assertTrue(empty.isFinishing());
        destroy(empty);
        // Started directly with an id absent from the game list, bypassing the main list.
        Activity unknown = Host.start(new Intent(app, SpeedingActivity.class).putExtra("gameId", 1999));  // not in the game list
        assertEquals("游戏信息获取失败，请重试", dialogText());
        click(R.id.positive_btn);
        assertTrue(unknown.isFinishing());
        destroy(unknown);

        String server = System.getProperty("fmspeed.server");
        // Points the client at a port where nothing listens; the finally restores the address so
        // later tests reach the recording server.
        System.setProperty("fmspeed.server", deadServer());
        try {
            Activity unreachable = tap(main, "和平精英");
            waitFor(() -> "获取加速服务列表失败,请重试".equals(dialogText()));
            click(R.id.positive_btn);
            assertTrue(unreachable.isFinishing());
        } finally {
            System.setProperty("fmspeed.server", server);
        }
    }

    @Test
    public void startThatNeverReportsTimesOut() {
        MainActivity main = mainWith(HPJY);
        Host.login("13900001605");
        Activity speeding = tap(main, "和平精英");
        grantVpn(speeding);  // the service is asked to start, but its start never reports
        // Runs the main thread's clock for a minute without delivering the queued start, long
        // enough for the app's start timeout.
        Host.idle(Duration.ofSeconds(60));
        assertEquals("启动超时,请稍后重试", dialogText());
        click(R.id.positive_btn);
        assertTrue(speeding.isFinishing());
    }

    @Test
    public void refusedLinesLeadToPayOrLogin() {
        MainActivity main = mainWith(WZRY, HPJY);
        String phone = "13900001606";
        String user = Host.login(phone);
        // 5 s of time: it runs out while the lines are pinged (4 pings, 3 s a line)
        Host.server.creditTime(user, 5000L, 30);
        backTo(main);
        Activity paid = tap(main, "王者荣耀");
        // The credit running out during the pings turns into the time-insufficient dialog, whose
        // button leads to pay.
        waitFor(() -> "时长不足，请充值".equals(dialogText()));
        click(R.id.positive_btn);
        assertEquals(PayActivity.class.getName(), nextStarted());
        destroy(paid);

        // another phone logs in with the same number and cancels the account
        NetWorkPresenter other = new NetWorkPresenter(false);
        String code = loginElsewhere(other, phone);
        boolean[] cancelled = {false};
        // Cancelling the account from the other client makes the next line request for the free
        // game fail with an expired login.
        other.UnRegister(code, user, true, (json, p) -> cancelled[0] = true);
        Host.waitUntil(() -> cancelled[0]);
        Activity free = tap(main, "和平精英");
        waitFor(() -> "登录信息过期，请重新登录".equals(dialogText()));
        click(R.id.positive_btn);
        assertEquals(LoginActivity.class.getName(), nextStarted());
        assertFalse(UserDataManager.getIns().isLogin());
    }

    // ---------------------------------------------------------------- switch

    @Test
    public void switchStopsOneGameAndStartsTheOther() {
        MainActivity main = mainWith(WZRY, HPJY);
        String user = Host.login("13900001701");
        Host.server.creditTime(user, 3600_000L, 30);
        backTo(main);
        Activity first = speedUp(main, "王者荣耀");
        String firstSession = last(BEAT).get("session_id");
        first.finish();
        destroy(first);
        Activity second = tap(main, "和平精英");
        assertEquals("是否停止[王者荣耀]加速并切换到[和平精英]加速?", dialogText());
        click(R.id.positive_btn);
        // The switch queues a stop and then a start, and they are delivered in that order to the
        // same service instance.
        runService("stop");
        runService("start");  // the VPN is prepared now: no consent again
        waitFor(() -> control().getGameId() == 1002);
        // The disconnect names the first game's session, so the stop reported the old session
        // rather than the new one.
        assertEquals(firstSession, last(DISCONN).get("session_id"));
        assertEquals("1002", last(LINE).get("gameId"));
        assertEquals(HPJY, ShadowVpnServiceBuilder.getLast().getAllowedApplications().get(0));
        assertFalse(second.isFinishing());
    }

    // ---------------------------------------------------------------- stop

    @Test
    public void stopEndsTheEngineAndReportsTheDisconnect() {
        MainActivity main = mainWith(HPJY);
        Host.login("13900001801");
        Activity speeding = speedUp(main, "和平精英");
        // The stop button asks for confirmation first; only the dialog's positive button queues
        // the stop.
        speeding.findViewById(R.id.btn_stop).performClick();
        assertEquals("停止加速可能导致游戏中断，是否停止?", dialogText());
        click(R.id.positive_btn);
        runService("stop");
        waitFor(speeding::isFinishing);
        assertFalse(ShadowProxyHandler.latest().isConnected());
        waitFor(() -> Host.server.calls(DISCONN).size() == 1);
        // The disconnect reuses the session id that the last heartbeat sent.
        assertEquals(last(BEAT).get("session_id"), last(DISCONN).get("session_id"));
        waitFor(() -> !heartbeatWaiting());
        // The row returns to its idle label once the app sees the stop.
        waitFor(() -> row(main, "和平精英").equals("加速"));
    }

    @Test
    public void logoutStopsAcceleration() {
        MainActivity main = mainWith(HPJY);
        Host.login("13900001802");
        Activity speeding = speedUp(main, "和平精英");
        speeding.finish();
        destroy(speeding);
        main.findViewById(R.id.setting).performClick();
        Activity settings = Host.next(main);
        // Logging out while a game accelerates asks first, then stops the service and clears the
        // login.
        settings.findViewById(R.id.log_out_btn).performClick();
        assertEquals("游戏正在加速，如果此时退出可能导致游戏中断，是否退出?", dialogText());
        click(R.id.positive_btn);
        runService("stop");
        waitFor(() -> Host.server.calls(DISCONN).size() == 1);
        assertFalse(ShadowProxyHandler.latest().isConnected());
        assertFalse(UserDataManager.getIns().isLogin());
    }

    // ---------------------------------------------------------------- launch the game (and stop on uninstall)

    @Test
    public void runGameLaunchesItUntilItIsUninstalled() {
        MainActivity main = mainWith(HPJY);
        Host.login("13900001901");
        Activity speeding = speedUp(main, "和平精英");
        speeding.findViewById(R.id.btn_rungame).performClick();
        // Launching an installed game starts this explicit component in the game's package.
        assertEquals(new ComponentName(HPJY, "com.example.hpjy.MainActivity"), shadowOf(app).getNextStartedActivity().getComponent());

        shadowOf(app.getPackageManager()).deletePackage(HPJY);
        speeding.findViewById(R.id.btn_rungame).performClick();  // before the removal broadcast reaches the app
        assertEquals("启动游戏:游戏[1002]不存在，请安装后重试", dialogText());
        // The removal broadcast for the accelerated game makes the app queue a stop, which ends
        // with one disconnect.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + HPJY)));
        Host.idle();
        runService("stop");
        waitFor(() -> Host.server.calls(DISCONN).size() == 1);
        assertFalse(ShadowProxyHandler.latest().isConnected());
    }

    // ---------------------------------------------------------------- guide

    @Test
    public void guideShowsTheServerTextOpensThePageAndCanBeSilenced() {
        MainActivity main = mainWith(HPJY);
        Host.login("13900002001");
        Activity speeding = speedUp(main, "和平精英");
        assertEquals("为防止加速中断，请在系统设置中允许本应用后台运行，并关闭对本应用的电池优化。", dialogText());
        dialog().findViewById(R.id.checkbox_control).performClick();  // don't show again
        click(R.id.positive_btn);  // 查看指引
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // Only the path and the rom query name are checked, not the value.
        assertTrue(page.getStringExtra("url").contains("/mobile/guide/index.html?rom="));
        // The ticked box turns the guide off in ConfigManager.
        assertFalse(ConfigManager.getIns().isShowGuide());

        // The tip text reopens the guide on request, and the do-not-show-again panel is then
        // hidden.
        speeding.findViewById(R.id.tip_text).performClick();
        assertEquals(View.GONE, dialog().findViewById(R.id.checkbox_pannel).getVisibility());
    }

    // ---------------------------------------------------------------- heartbeat

    @Test
    public void heartbeatAfterItsIntervalFindsALoginElsewhere() {
        MainActivity main = mainWith(HPJY);
        String phone = "13900002101";
        Host.login(phone);
        Activity speeding = speedUp(main, "和平精英");
        // After the interval passes, a second beat goes out, and a healthy beat keeps acceleration
        // on.
        pass180s();
        waitFor(() -> Host.server.calls(BEAT).size() == 2);
        assertTrue(control().IsSpeeding());

        // A login from another client makes the next beat report the account as used elsewhere.
        loginElsewhere(new NetWorkPresenter(false), phone);
        pass180s();
        waitFor(() -> "账号已在其他地方登录".equals(dialogText()));
        // The service stop is delivered before the dialog is dismissed, and acceleration ends once
        // it runs.
        runService("stop");
        click(R.id.positive_btn);
        assertEquals(LoginActivity.class.getName(), nextStarted());
        assertFalse(UserDataManager.getIns().isLogin());
        waitFor(() -> !control().IsSpeeding());
    }

    @Test
    public void fourFailedHeartbeatsStopAcceleration() throws IOException {
        MainActivity main = mainWith(HPJY);
        Host.login("13900002102");
        Activity speeding = tap(main, "和平精英");
        grantVpn(speeding);
        String server = System.getProperty("fmspeed.server");
        System.setProperty("fmspeed.server", deadServer());  // from the start on, the heartbeat can't reach the server
        try {
            runService("start");
            // This is failure one: the beat sent at start fails and the thread goes back to its
            // wait. The test relies on the running heartbeat keeping the dead address after the
            // property is restored.
            waitFor(AccelerationJobsTest::heartbeatWaiting);
        } finally {
            System.setProperty("fmspeed.server", server);
        }
        pass180s();
        pass180s();
        // Two more intervals make three failed beats, still short of a stop.
        waitFor(AccelerationJobsTest::heartbeatWaiting);  // three failures
        assertFalse(stopRequested());
        pass180s();
        // The fourth failure ends acceleration with the heartbeat-timeout dialog.
        waitFor(() -> "心跳超时".equals(dialogText()));
        assertTrue(stopRequested());
    }

    @Test
    public void endedSessionShowsTheAccountState() {
        MainActivity main = mainWith(HPJY);
        String user = Host.login("13900002103");
        Host.server.creditTime(user, 3600_000L, 30);
        backTo(main);
        speedUp(main, "和平精英");
        // Ends every session on the server side, so the next beat finds none.
        Host.server.endSessions();
        pass180s();  // the beat finds no session: "未知错误", so the account state is asked
        waitFor(() -> "线路异常,请重新加速".equals(dialogText()));
        // Exactly one account-state query follows the failed beat.
        assertEquals(1, Host.server.calls("/openapi/speedup/v1/queryAccountState.do").size());
        assertTrue(stopRequested());
    }

    @Test
    public void lostVpnStopsAndTellsTheUser() {
        MainActivity main = mainWith(HPJY);
        Host.login("13900002104");
        Activity speeding = speedUp(main, "和平精英");
        vpn().onRevoke();  // another VPN took over
        waitFor(() -> "VPN连接被断开".equals(dialogText()));
        // A revoked VPN reports its disconnect on its own, before any stop intent is delivered.
        waitFor(() -> Host.server.calls(DISCONN).size() == 1);
        runService("stop");
        click(R.id.positive_btn);
        destroy(speeding);

        speedUp(main, "和平精英");  // the revoke stopped the tunnel, so a new one starts on the new line
        assertEquals("127.0.0.1", ShadowProxyHandler.latest().getHost());
        assertTrue(ShadowProxyHandler.latest().isConnected());
        // Simulates the bound service dying by calling the app's own ServiceConnection, read from
        // SpeedControl by reflection.
        ServiceConnection connection = ReflectionHelpers.getField(control(), "connection");
        connection.onServiceDisconnected(new ComponentName(app, VpnModule.class));  // the service's process died
        waitFor(() -> "加速已停止".equals(dialogText()));
        // The second disconnect belongs to the second session; the first came from the revoke.
        waitFor(() -> Host.server.calls(DISCONN).size() == 2);
        assertTrue(stopRequested());
    }

    // ---------------------------------------------------------------- speed info

    /** Only debug builds and channel portal_2300 upload it; this build is portal_2050, which can't be changed from a test. */
    @Test
    public void speedInfoIsNotUploadedOnThisChannel() {
        MainActivity main = mainWith(HPJY);
        Host.login("13900002201");
        speedUp(main, "和平精英");
        // Remembers the dialog on screen; the engine's state callback is then fed directly through
        // the VpnModule's proxier field.
        Dialog shown = ShadowDialog.getLatestDialog();
        ((ProxyHandler) ReflectionHelpers.getField(vpn(), "proxier")).stateCB(99, 0, "rtt=12");
        pass180s();
        waitFor(() -> Host.server.calls(BEAT).size() == 2);
        assertTrue(Host.server.calls("/openapi/tools/uploadGameAdapt").isEmpty());
        // The same dialog is still the latest, so the callback opened nothing new.
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(control().IsSpeeding());
    }

    // ---------------------------------------------------------------- the host's part, and what the user sees

    private static MainActivity mainWith(String... games) {
        for (String pkg : games) {
            Host.install(pkg, VERSIONS.get(pkg));
        }
        return Host.main();
    }

    /** After the login's own account fetch, the 我的 tab fetches the account again, with the time the server credited. */
    private static void backTo(MainActivity main) {
        // The ticket appears once the login finishes; only then does switching to the user tab
        // fetch the credited time.
        waitFor(() -> !UserDataManager.getIns().getUserTicket().isEmpty());
        main.findViewById(R.id.tab_user).performClick();
        waitFor(() -> UserDataManager.getIns().getUserResetTime() > 0);
    }

    /** Destroys an activity that finished, as Android does. */
    static void destroy(Activity activity) {
        // Wraps the existing activity in an ActivityController built reflectively, so pause, stop
        // and destroy run their lifecycle callbacks on that same instance.
        controller(activity).pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> controller(Activity activity) {
        return ReflectionHelpers.callConstructor(ActivityController.class,
                ClassParameter.from(Activity.class, activity), ClassParameter.from(Intent.class, activity.getIntent()));
    }

    /** Taps the play button of a game's row in 我的游戏; returns the activity that started, if any. */
    private static Activity tap(MainActivity main, String game) {
        rowView(main, game).findViewById(R.id.btn_game_play).performClick();
        Host.idle();
        // Host.next gives the activity the main screen started, or null when a dialog showed
        // instead.
        return Host.next(main);
    }

    private static String row(MainActivity main, String game) {
        return text(rowView(main, game), R.id.btn_game_play_text);
    }

    private static View rowView(MainActivity main, String game) {
        // Selects the speed tab first, then scans the list's attached children. The last row with
        // a matching name wins, and only rows laid out on screen are seen.
        main.findViewById(R.id.tab_speed).performClick();
        RecyclerView list = main.findViewById(R.id.speed_view);
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text(list.getChildAt(i), R.id.game_name).equals(game)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static IntentForResult consentRequest(Activity speeding) {
        IntentForResult[] consent = new IntentForResult[1];
        waitFor(() -> {
            IntentForResult r;
            while ((r = shadowOf(speeding).getNextStartedActivityForResult()) != null) {
                // Drains every started-for-result intent and keeps the last one with request code
                // 14, the one the consent answer is delivered to.
                consent[0] = r.requestCode == 14 ? r : consent[0];
            }
            return consent[0] != null;
        });
        return consent[0];
    }

    /** The user grants the VPN consent the app asked for; from then on the VPN is prepared. */
    private void grantVpn(Activity speeding) {
        if (!vpnPrepared) {
            shadowOf(speeding).receiveResult(consentRequest(speeding).intent, Activity.RESULT_OK, null);
            // A null prepare result makes VpnService.prepare report the VPN as already prepared,
            // so later starts in this test ask for no consent.
            ShadowVpnService.setPrepareResult(null);
            vpnPrepared = true;
        }
    }

    private Activity speedUp(MainActivity main, String game) {
        Activity speeding = tap(main, game);
        grantVpn(speeding);
        runService("start");
        // Returns only after the first heartbeat has gone out and the thread sits in its wait, so
        // tests may call pass180s right away.
        waitFor(() -> control().IsSpeeding() && heartbeatWaiting());
        return speeding;
    }

    /** Runs a service start the app asked for on the VpnModule instance the app bound, as Android would. */
    private void runService(String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Started service intents are consumed in order, and those with another action are
            // discarded on the way. So a stop must be delivered before a later start is looked
            // for.
            while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                found[0] = action.equals(i.getAction()) ? i : null;
            }
            return found[0] != null;
        });
        // Calls onStartCommand on the instance the app bound rather than on a new service, so the
        // app's reference stays valid.
        vpn().onStartCommand(found[0], 0, ++startId);
    }

    private boolean stopRequested() {
        // Reads all started services without consuming them, so it sees a stop even after
        // runService took it.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if ("stop".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static SpeedControl control() {
        return SpeedX.getIns().getSpeedControl();
    }

    private static VpnModule vpn() {
        return ReflectionHelpers.getField(control(), "vpnModule");
    }

    private static Object heartbeatThread() {
        Object heartbeat = ReflectionHelpers.getField(control(), "heartbeat");
        // Gives null while SpeedControl has no heartbeat.
        return heartbeat == null ? null : ReflectionHelpers.getField(heartbeat, "heartBeating");
    }

    /** Whether the heartbeat thread sits in its 180 s wait (a timed wait on a condition). */
    private static boolean heartbeatWaiting() {
        Object beat = heartbeatThread();
        if (beat == null) {
            return false;
        }
        ReentrantLock lock = ReflectionHelpers.getField(beat, "lock");
        // ReentrantLock.hasWaiters throws unless the caller holds the lock, so the lock is taken
        // just for the query.
        lock.lock();
        try {
            return lock.hasWaiters(ReflectionHelpers.<Condition>getField(beat, "condition"));
        } finally {
            lock.unlock();
        }
    }

    /** Lets the heartbeat's 180 s pass: its wait ends as when the time is up. */
    private static void pass180s() {
        // Waiting first makes the signal meet a thread already in its wait. A signal sent earlier
        // could find no waiter, and the 180 s would really pass.
        waitFor(AccelerationJobsTest::heartbeatWaiting);
        ReflectionHelpers.callInstanceMethod(heartbeatThread(), "Signal");
    }

    /** Another phone logs in with this number (through the app's own client); returns its login code. */
    private static String loginElsewhere(NetWorkPresenter other, String phone) {
        String old = Host.server.smsCode(phone);
        other.getAuthCode(phone, null);
        // The old code is kept so that the wait ends only on the new code this request produced,
        // not on a leftover one.
        waitFor(() -> Host.server.smsCode(phone) != null && !Host.server.smsCode(phone).equals(old));
        String code = Host.server.smsCode(phone);
        boolean[] done = {false};
        other.Login(phone, code, (json, p) -> done[0] = true);
        Host.waitUntil(() -> done[0]);
        return code;
    }

    /** The address of a port on this machine where nothing listens. */
    private static String deadServer() throws IOException {
        // Port 0 takes a free loopback port. The socket closes when the try ends, leaving a port
        // where nothing listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static Map<String, String> last(String path) {
        List<Map<String, String>> calls = Host.server.calls(path);
        // Throws when the path was never called, since calls is then empty.
        return calls.get(calls.size() - 1);
    }

    private static String nextStarted() {
        // Consumes the next started activity, so two calls in a row read two different starts.
        return shadowOf((Application) Host.app()).getNextStartedActivity().getComponent().getClassName();
    }

    /** The message dialog on screen: the one shown last, else the latest still showing. */
    private static AskDialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // An AskDialog on top that still shows wins. Otherwise the newest AskDialog still showing
        // is used, since other dialogs may have opened later.
        if (latest instanceof AskDialog && latest.isShowing()) {
            return (AskDialog) latest;
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AskDialog && shown.get(i).isShowing()) {
                return (AskDialog) shown.get(i);
            }
        }
        return null;
    }

    private static String dialogText() {
        AskDialog dialog = dialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.content_text)).getText().toString();
    }

    private static void click(int button) {
        Host.idle();  // ButterKnife takes one click a frame
        // Throws when no message dialog is showing, since dialog() then returns null.
        dialog().findViewById(button).performClick();
        Host.idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits while the main thread's clock runs along, so that its frames and posts are done. */
    private static void waitFor(BooleanSupplier condition) {
        Host.waitUntil(() -> {
            // Each poll runs 20 ms of the main thread's clock before testing, so posted work and
            // delayed callbacks can finish between checks.
            Host.idle(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }
}
