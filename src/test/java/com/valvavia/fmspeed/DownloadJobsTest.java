/*
 * Drives the app's download flow end to end against the test backend: a game is started either
 * through the web page's JavaScript bridge or a row's play button, and the tests then watch the
 * My-games row label, the task record that SpeedX keeps and the installer intent the activity
 * starts. The backend is steered through Host.server switches that hold downloads halfway, drop
 * the content length or ignore Range, and releaseServer puts all three back after every test. Rows
 * are found by asking the adapter for a game's index. Two waits are kept apart: until runs the
 * main thread while polling, and settle only sleeps.
 */
package com.valvavia.fmspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvavia.fmspeed.Adapter.GameListAdapter;
import com.valvavia.fmspeed.AndroidJS.AndroidJS;
import com.valvavia.fmspeed.Control.OuterTipDialog;
import com.valvavia.fmspeed.Downloader.TaskInfo;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.SpeedModal.SpeedX;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Download a game, pause, resume and queue downloads: from the web page's tap and the My-games rows. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DownloadJobsTest {

    @After
    public void releaseServer() {
        // Host.server is static and shared by every test, so each switch a test may have flipped
        // is reset here whatever the test did.
        Host.server.holdDownloads(false);
        Host.server.sendContentLength(true);
        Host.server.ignoreRange(false);
    }

    @Test
    public void firstTapShowsDisclaimerThenDownloadsWithProgressAndOpensInstaller() {
        MainActivity main = speedTab(Host.main());
        // Only installs are allowed beforehand; storage is left ungranted, so this test also walks
        // through the permission request that follows the disclaimer.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        Host.server.holdDownloads(true);

        // For game 1004 the tap is expected to open an OuterTipDialog before anything downloads,
        // as the cast on the latest dialog requires.
        tapOnPage(main, 1004);
        OuterTipDialog tip = (OuterTipDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        tip.findViewById(R.id.download).performClick();

        // the app asks for storage first; the user allows it
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        // Grants exactly what the app asked for and then delivers the answer by hand, because
        // Robolectric does not call back on its own; the two zeros are PERMISSION_GRANTED, one for
        // each of the two permissions requested.
        shadowOf(main.getApplication()).grantPermissions(ask.requestedPermissions);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, 0});
        // Drops any activities started so far, so the later peek can only see the installer.
        shadowOf(main).clearNextStartedActivities();

        // With downloads held the server stops at half of the file, so the row settles on 50.0%
        // and the speed label can be checked while the task is still running.
        until(() -> "50.0%".equals(rowText(main, 1004)));
        TextView speed = row(main, 1004).findViewById(R.id.speed_info);
        assertEquals(View.VISIBLE, speed.getVisibility());
        assertTrue(speed.getText().toString().endsWith("/s"));
        assertTrue(SpeedX.getIns().getTaskList().contains(1004));

        Host.server.holdDownloads(false);
        // Lifting the hold lets the rest of the file arrive; the next activity started is the
        // installer.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.valvavia.fmspeed.fileprovider", install.getData().getAuthority());
        assertEquals("安装中...", rowText(main, 1004));
    }

    @Test
    public void downloadFailsWithoutContentLength() {
        MainActivity main = allowed(Host.main());
        // Without Content-Length the download must fail: the row offers 重试, the error mark shows
        // and the task records the reason.
        Host.server.sendContentLength(false);
        tapOnPage(main, 1001);
        until(() -> "重试".equals(rowText(main, 1001)));
        assertEquals(View.VISIBLE, row(main, 1001).findViewById(R.id.download_error).getVisibility());
        assertEquals("无法获取文件大小", task(1001).sReason);
    }

    @Test
    public void pausedDownloadResumesWithRangeIntoTheSameFile() throws Exception {
        MainActivity main = allowed(Host.main());
        pauseHalfway(main, 1001);
        tapRow(main, 1001);
        assertInstallsTheServedFile(main, 1001);
    }

    @Test
    public void pausedDownloadStartsOverWhenTheServerIgnoresRange() throws Exception {
        MainActivity main = allowed(Host.main());
        pauseHalfway(main, 1001);
        // The server now answers the resume request from byte 0, so the app has to start the file
        // over rather than append; the byte-for-byte check below catches a file that holds both
        // parts.
        Host.server.ignoreRange(true);
        tapRow(main, 1001);
        assertInstallsTheServedFile(main, 1001);
    }

    private static void pauseHalfway(MainActivity main, int gameId) {
        Host.server.holdDownloads(true);
        tapOnPage(main, gameId);
        until(() -> "50.0%".equals(rowText(main, gameId)));

        // A tap on a running row pauses it, and the label turns to 继续 before any background work
        // runs.
        tapRow(main, gameId);
        assertEquals("继续", rowText(main, gameId));
        // Pending main-thread work runs before the hold is lifted; settle then waits without the
        // main thread, so the worker can record PAUSE while nothing on screen reacts.
        Host.idle();
        Host.server.holdDownloads(false);
        settle(() -> task(gameId).nState == TaskInfo.STATE.PAUSE);
        // The partial size must lie strictly between 0 and the total, so the resume really starts
        // from the middle.
        assertTrue(task(gameId).lCurrentSize > 0 && task(gameId).lCurrentSize < task(gameId).lTotalSize);
    }

    /** The installer is opened on a file holding exactly the package the server serves. */
    private static void assertInstallsTheServedFile(MainActivity main, int gameId) throws Exception {
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        byte[] served;
        // Fetches the package straight from the server, so a resume that skipped or repeated bytes
        // gives a different array.
        try (InputStream in = new URL(Host.server.baseUrl() + "/pkg/" + gameId + ".apk").openStream()) {
            served = in.readAllBytes();
        }
        try (InputStream in = main.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served, in.readAllBytes());
        }
    }

    @Test
    public void fourthDownloadQueuesAndStartsWhenASlotIsFreed() {
        MainActivity main = allowed(Host.main());
        Host.server.holdDownloads(true);
        // Three held downloads are started and left at 50%, after which a fourth is expected to
        // queue rather than run.
        for (int id : new int[]{1001, 1002, 1003}) {
            tapOnPage(main, id);
        }
        until(() -> "50.0%".equals(rowText(main, 1001)) && "50.0%".equals(rowText(main, 1002))
                && "50.0%".equals(rowText(main, 1003)));
        tapOnPage(main, 1004);
        // Game 1004 again shows the disclaimer, and its download button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        until(() -> "排队中...".equals(rowText(main, 1004)));

        // Pausing 1001 frees a slot, and the queued 1004 is expected to start at 0.0%; 1001 stays
        // paused, so it is not among the installs awaited below.
        tapRow(main, 1001);
        assertEquals("继续", rowText(main, 1001));
        until(() -> "0.0%".equals(rowText(main, 1004)));

        Host.server.holdDownloads(false);
        until(() -> "安装中...".equals(rowText(main, 1004)) && "安装中...".equals(rowText(main, 1003))
                && "安装中...".equals(rowText(main, 1002)));
    }

    /** Main screen on the 加速 tab, with storage and installs from this app already allowed by the user. */
    static MainActivity allowed(MainActivity main) {
        // Both storage permissions are granted up front, so a tap starts downloading without a
        // permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        return speedTab(main);
    }

    static MainActivity speedTab(MainActivity main) {
        main.findViewById(R.id.tab_speed).performClick();
        // Twenty milliseconds of main-thread time lets the tab switch and the fragment's list lay
        // out.
        Host.idle(Duration.ofMillis(20));
        return main;
    }

    /** The home page's tap on a game: the bridge's game_click byid. */
    static void tapOnPage(MainActivity main, int gameId) {
        WebView web = main.findViewById(R.id.web_view);
        AndroidJS js = (AndroidJS) shadowOf(web).getJavascriptInterface("AndroidJS");
        // Builds the same JSON message the page sends: type game_click, way byid and the id as a
        // string param, with the callback name cb.
        js.doAsyncData("{\"callback\":\"cb\",\"data\":{\"type\":\"game_click\",\"content\":{\"way\":\"byid\",\"param\":\"" + gameId + "\"}}}");
        Host.idle(Duration.ofMillis(20));
    }

    static void tapRow(MainActivity main, int gameId) {
        row(main, gameId).findViewById(R.id.btn_game_play).performClick();
        Host.idle(Duration.ofMillis(20));
    }

    /** The My-games list on the 加速 tab. */
    static RecyclerView list(MainActivity main) {
        // The fragment at index 1 is taken to be the speed tab; the cast fails if the order
        // differs.
        SpeedFragment speed = (SpeedFragment) main.getSupportFragmentManager().getFragments().get(1);
        return (RecyclerView) speed.mSpeedView.getView();
    }

    static View row(MainActivity main, int gameId) {
        RecyclerView list = list(main);
        int position = ((GameListAdapter) list.getAdapter()).getItemIndex(gameId);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the row has no view holder yet, for example before the list is bound; rowText
        // passes the null on, so until keeps polling instead of throwing.
        return holder == null ? null : holder.itemView;
    }

    static String rowText(MainActivity main, int gameId) {
        View row = row(main, gameId);
        return row == null ? null : ((TextView) row.findViewById(R.id.btn_game_play_text)).getText().toString();
    }

    static TaskInfo task(int gameId) {
        GameDataManager.GameItem game = GameDataManager.getIns().getByGameID(gameId, false);
        // The task is looked up by id, game name and resource URL together, all taken from
        // GameDataManager's record.
        return SpeedX.getIns().getTaskInfo(gameId, game.getName(), game.resourceUrl);
    }

    /** Waits, running the main thread and its frames, until the condition holds. */
    static void until(BooleanSupplier condition) {
        Host.waitUntil(() -> {
            // Each poll lets the main thread run for 20 ms, so UI updates posted by download
            // threads are drawn before the check.
            Host.idle(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Waits for background work without running the main thread, so nothing there reacts meanwhile. */
    static void settle(BooleanSupplier condition) {
        // Fails with "timed out" after 15 seconds; the sleeping loop never runs queued main-thread
        // work.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of leaving the loop early.
                throw new AssertionError(e);
            }
        }
    }
}
