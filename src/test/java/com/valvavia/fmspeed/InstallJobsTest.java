/*
 * Drives install and update flows end to end against the shared backend. A game is downloaded from
 * the game page, then unpacked or handed to the system installer. The helper installed stands in
 * for the end of an install: it pauses MainActivity, registers the package with Robolectric's
 * package manager, broadcasts ACTION_PACKAGE_ADDED and resumes the activity. Row labels are polled
 * through DownloadJobsTest's helpers, so each step waits for the app's asynchronous work instead
 * of asserting at once.
 */
package com.valvavia.fmspeed;

import static com.valvavia.fmspeed.DownloadJobsTest.allowed;
import static com.valvavia.fmspeed.DownloadJobsTest.row;
import static com.valvavia.fmspeed.DownloadJobsTest.rowText;
import static com.valvavia.fmspeed.DownloadJobsTest.settle;
import static com.valvavia.fmspeed.DownloadJobsTest.tapOnPage;
import static com.valvavia.fmspeed.DownloadJobsTest.task;
import static com.valvavia.fmspeed.DownloadJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valvavia.fmspeed.Downloader.TaskInfo;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.SpeedModal.VpnModule;
import com.wuliang.lib.XapkInstallerFactoryKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.RandomAccessFile;

/** Unpack and install a game, update an installed game. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class InstallJobsTest {

    /**
     * Runs even after a failed test, so a hold left by downloaded cannot stall downloads in the
     * next test.
     */
    @After
    public void releaseServer() {
        Host.server.holdDownloads(false);
    }

    @Test
    public void xapkIsUnzippedInstalledAndTheAddedPackageTurnsItsRowToSpeed() {
        MainActivity main = allowed(Host.main());
        tapOnPage(main, 1002);
        // The row reaching 安装中... means the download finished and installing has begun.
        until(() -> "安装中...".equals(rowText(main, 1002)));
        File xapk = new File(task(1002).sPath);
        // The unzip directory comes from the same function the installer uses, applied to the
        // downloaded path, so the test looks where the app wrote.
        File unzipped = new File(XapkInstallerFactoryKt.createUnzipOutputDir(xapk));
        assertTrue(new File(unzipped, "base.apk").isFile());
        // Exactly one installer session shows that the unpacked package went through
        // PackageInstaller.
        assertEquals(1, main.getPackageManager().getPackageInstaller().getAllSessions().size());

        installed(main, "com.example.hpjy", "1.24.13");
        until(() -> "加速".equals(rowText(main, 1002)));
        // Once the package is added, the app removes both the downloaded file and its unpacked
        // directory.
        assertFalse(xapk.exists());
        assertFalse(unzipped.exists());
        assertFalse(SpeedX.getIns().getTaskList().contains(1002));
    }

    @Test
    public void installRefusesApksAMissingFileAndTooLittleSpace() throws Exception {
        MainActivity main = allowed(Host.main());
        // Game 1006 is refused with this toast before anything is downloaded.
        tapOnPage(main, 1006);
        until(() -> "资源受限，请借助其他途径下载安装".equals(ShadowToast.getTextOfLatestToast()));

        // The package is gone by the time it is to be installed.
        downloaded(main, 1003).delete();
        until(() -> "没检测到游戏资源包".equals(ShadowToast.getTextOfLatestToast()));

        // A package larger than half the free space (extended sparsely: it takes no room).
        File apk = downloaded(main, 1001);
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(apk.getParentFile().getFreeSpace() / 2 + 1);
        }
        until(() -> "手机空间不足，请确保手机空间充足".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newerServerVersionMarksTheInstalledGameAndItsUpdateLabelInstallsIt() {
        // The installed version is older than the one the server offers, so the row should carry
        // the update label.
        Host.install("com.example.wzry", "3.80.0");
        MainActivity main = allowed(Host.main());
        until(() -> "加速".equals(rowText(main, 1001)));
        View label = row(main, 1001).findViewById(R.id.update_labels_pannel);
        assertEquals(View.VISIBLE, label.getVisibility());

        label.performClick();
        // peek leaves the intent recorded, so the get below can read its action.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("安装中...", rowText(main, 1001));

        installed(main, "com.example.wzry", "3.81.1.8");
        // Both must hold together: the row is back to 加速 and the update label has gone once the
        // newer version is installed.
        until(() -> "加速".equals(rowText(main, 1001))
                && row(main, 1001).findViewById(R.id.update_labels_pannel).getVisibility() == View.GONE);
        assertFalse(SpeedX.getIns().getTaskList().contains(1001));
    }

    @Test
    public void forcedUpdateShowsUpdateAndUpdatingIsRefusedWhileSpeeding() {
        Host.install("com.example.qqdzz", "1.0.0");
        Host.install("com.example.hpjy", "1.20.0");
        MainActivity main = allowed(Host.main());
        until(() -> "更新".equals(rowText(main, 1006)) && "加速".equals(rowText(main, 1002)));

        // accelerate the (time-free) installed game
        Host.login("13900001501");
        // Clears the services recorded so far, so the wait below can only see the service that
        // accelerating starts.
        shadowOf(main.getApplication()).clearStartedServices();
        row(main, 1002).findViewById(R.id.btn_game_play).performClick();
        Activity speeding = Host.next(main);
        until(() -> vpnConsentAsked(speeding));
        // Answers the consent request with RESULT_OK, as if the user accepted the VPN dialog.
        shadowOf(speeding).receiveResult(shadowOf(speeding).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        until(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        // Robolectric does not run the service, so the app's own VpnModule is taken by reflection
        // and given the recorded start intent, with startId 1.
        VpnModule vpn = ReflectionHelpers.getField(SpeedX.getIns().getSpeedControl(), "vpnModule");
        vpn.onStartCommand(shadowOf(main.getApplication()).getNextStartedService(), 0, 1);
        until(() -> GameDataManager.getIns().getByGameID(1002, true).isSpeeding());

        // While the game is speeding, a tap on its update label only shows a toast and starts no
        // update.
        row(main, 1002).findViewById(R.id.update_labels_pannel).performClick();
        assertEquals("请停止加速后再更新游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(GameDataManager.getIns().getByGameID(1002, true).isForceUpdate);
    }

    /** Whether the next activity started for a result is the VPN consent (SpeedControl's request 14); skips others. */
    private static boolean vpnConsentAsked(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
        // Requests with other codes are consumed, so the next poll sees the request after them; a
        // null peek returns false and the caller polls again.
        if (next != null && next.requestCode != 14) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        return next != null && next.requestCode == 14;
    }

    /** Downloads a game from the page and returns its file, before the app goes on to install it. */
    private static File downloaded(MainActivity main, int gameId) {
        // The server holds downloads while the page is tapped and releases them afterwards; settle
        // then waits for COMPLETE so the returned file is whole.
        Host.server.holdDownloads(true);
        tapOnPage(main, gameId);
        Host.server.holdDownloads(false);
        settle(() -> task(gameId).nState == TaskInfo.STATE.COMPLETE);
        return new File(task(gameId).sPath);
    }

    /** The installer's screen covers the app, Android installs the package and announces it, and the app is back. */
    static void installed(MainActivity main, String packageName, String version) {
        // performPause is not public, so it is reached by reflection on Activity; it puts
        // MainActivity in the paused state it has while the installer screen covers it.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        Host.install(packageName, version);
        // The data URI has the form package:<name>, which the app's receiver reads the package
        // from.
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        // Delivers the broadcast while the activity is still paused, before it is resumed.
        Host.idle();
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "installer closed"));
    }
}
