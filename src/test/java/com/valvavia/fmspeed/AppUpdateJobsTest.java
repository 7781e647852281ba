/*
 * Drives the app's self-update from start to finish against the shared backend server. Each test
 * publishes a version on the server, starts the main screen with started(), and waits with
 * updateDialog() for the fragment tagged "update". It then taps that dialog's buttons and the
 * confirmation dialogs, and checks toasts, progress, the install intent and the server's call log.
 * started() sets storage space and install permission on the shadows, so it must run before the
 * activity starts. The server outlives each sandbox, so a test that points the app at another
 * server puts the system property back in a finally block.
 */
package com.valvavia.fmspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telritra.update.PanUpdateDialogFragment;
import com.telritra.update.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import backend.BackendServer;

/** The app's own update, checked at start and from Settings. */
@RunWith(AppRunner.class)
public class AppUpdateJobsTest {

    @Test
    public void newerVersionAtStartDownloadsOnMobileDataAfterAskingAndInstalls() throws Exception {
        Host.server.publishUpdate("1.2.1.3", false);
        MainActivity main = started();
        PanUpdateDialogFragment dialog = updateDialog(main);
        assertEquals("1.2.1.3", ((TextView) dialog.getView().findViewById(R.id.VersionNameDesc)).getText().toString());
        dialog.getView().findViewById(R.id.btn_optional_to_update).performClick();

        // the phone is on mobile data: the app asks first
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Robolectric's default active network is a mobile one, which is why the mobile-data
        // prompt appears here.
        assertEquals("当前为4G网络，下载应用会消耗数据流量，是否继续？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Application app = main.getApplication();
        ProgressBar progress = dialog.getView().findViewById(R.id.pbProgress);
        // peek leaves the install intent queued, so the getNextStartedActivity call below still
        // finds it.
        DownloadJobsTest.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(100, progress.getProgress());
        // By the time the installer is launched, the progress bar reads 100 and the update
        // fragment has been removed.
        assertNull(main.getFragmentManager().findFragmentByTag("update"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.valvavia.fmspeed.fileprovider", install.getData().getAuthority());
        // Compares the bytes the server serves for this version with the bytes behind the content
        // URI in the install intent, so a truncated or stale file fails the test.
        try (InputStream served = new URL(Host.server.baseUrl() + "/app/fmspeed-1.2.1.3.apk").openStream();
             InputStream got = main.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served.readAllBytes(), got.readAllBytes());
        }
    }

    @Test
    public void aNewerVersionAfterADownloadIsDownloadedAgain() throws Exception {
        Host.server.publishUpdate("1.2.1.3", false);
        MainActivity main = started();
        updateDialog(main).getView().findViewById(R.id.btn_optional_to_update).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Application app = main.getApplication();
        // Unlike the first test, this wait consumes the first install intent, so the later peek
        // can only succeed on the second download's intent.
        DownloadJobsTest.until(() -> shadowOf(app).getNextStartedActivity() != null);

        // a newer version comes out; the settings check offers it and the update fetches it
        Host.server.publishUpdate("1.2.1.4", false);
        Activity settings = Host.start(new Intent(main, SettingActivity.class));
        settings.findViewById(com.valvavia.fmspeed.R.id.check_version).performClick();
        updateDialog(settings).getView().findViewById(R.id.btn_optional_to_update).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DownloadJobsTest.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        try (InputStream served = new URL(Host.server.baseUrl() + "/app/fmspeed-1.2.1.4.apk").openStream();
             InputStream got = main.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served.readAllBytes(), got.readAllBytes());
        }
    }

    @Test
    public void aDownloadThatCannotConnectSaysSoAndCanBeTriedAgain() throws Exception {
        // the update is offered by a server that is gone by the time the user taps update
        BackendServer gone = BackendServer.start(0);
        gone.publishUpdate("1.2.1.3", false);
        String home = Host.server.baseUrl();
        // The app points at the doomed server only while the main screen starts and its update
        // check returns, so the offered download links to a server that is stopped afterwards.
        System.setProperty("fmspeed.server", gone.baseUrl());
        MainActivity main;
        try {
            main = started();
            updateDialog(main);
        } finally {
            System.setProperty("fmspeed.server", home);
            gone.stop();
        }
        // The fragment is already present, so this second call returns at once and only reads the
        // view after the server switch.
        View dialog = updateDialog(main).getView();
        dialog.findViewById(R.id.btn_optional_to_update).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The progress panel hiding is the sign that the failed download was handled, and the
        // optional buttons coming back are what allows another try.
        DownloadJobsTest.until(() -> dialog.findViewById(R.id.ll_update_progress).getVisibility() == View.GONE);
        assertEquals("更新失败，请重试一次！", toastText());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_update_optional).getVisibility());
    }

    @Test
    public void ignoreAndDontRemindAreKeptAndTheSettingsCheckIsThrottled() throws Exception {
        Host.server.publishUpdate("1.2.1.3", false);
        MainActivity main = started();
        View dialog = updateDialog(main).getView();
        // Ticks the don't-remind box before ignoring, and the settings screen later shows that
        // choice as its remind switch turned off.
        dialog.findViewById(R.id.checkbox_pannel).performClick();
        dialog.findViewById(R.id.btn_ignore).performClick();
        Host.idle();
        assertNull(main.getFragmentManager().findFragmentByTag("update"));
        assertEquals("1.2.1.3", PanUpdateDialogFragment.getPanIgnoreVersion());

        Activity settings = Host.start(new Intent(main, SettingActivity.class));
        CheckBox remind = settings.findViewById(com.valvavia.fmspeed.R.id.remind_version)
                .findViewById(com.valvavia.fmspeed.R.id.item_icon_onoff);
        assertFalse(remind.isChecked());
        // Counts the version-check calls made so far, so the throttle is measured from here,
        // whatever the start-up check did.
        int checks = Host.server.calls("/openapi/speedup/mg/getPackage").size();
        settings.findViewById(com.valvavia.fmspeed.R.id.check_version).performClick();
        // A second tap right after the first must not reach the server again: only one call is
        // added, and the toast says a check is already running.
        settings.findViewById(com.valvavia.fmspeed.R.id.check_version).performClick();
        assertEquals("正在检查版本...", ShadowToast.getTextOfLatestToast());
        PanUpdateDialogFragment again = updateDialog(settings);
        assertEquals(checks + 1, Host.server.calls("/openapi/speedup/mg/getPackage").size());
        // A check the user asks for shows the dialog even for the ignored version, but without the
        // don't-remind box.
        assertEquals(View.GONE, again.getView().findViewById(R.id.checkbox_pannel).getVisibility());
    }

    @Test
    public void forcedUpdateSaysWhenOfflineAndBackExitsTheApp() throws Exception {
        Host.server.publishUpdate("1.2.1.3", true);
        MainActivity main = started();
        PanUpdateDialogFragment dialog = updateDialog(main);
        // A forced update hides the optional panel and leaves the force button in its place.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.ll_update_optional).getVisibility());

        // the network goes away while the dialog is up, and Android announces it
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The shadow's active network and the broadcast both say disconnected, so the app sees no
        // network whichever of the two it reads.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                        NetworkInfo.State.DISCONNECTED)));
        Host.idle();
        assertEquals("网络已断开，请检查网络！", toastText());
        // Tapping the force button while offline must show exactly one more toast, with the same
        // offline message.
        int shown = ShadowToast.shownToastCount();
        dialog.getView().findViewById(R.id.btn_force_update).performClick();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("网络已断开，请检查网络！", toastText());

        // Back on a forced-update dialog kills the process instead of closing the dialog, which is
        // still showing afterwards.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(dialog.getDialog().isShowing());
    }

    /** The text of the latest toast, shown in the update module's own toast view. */
    private static String toastText() {
        // Reads the message field of the toast's custom view, and throws a NullPointerException
        // when no toast has been shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.base.R.id.toast_message)).getText().toString();
    }

    /** Main screen on a phone with free storage that lets this app install packages. */
    private static MainActivity started() {
        // Registers 100000 total, free and available blocks on external storage, so a free-space
        // check before downloading passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Lets the app request package installs, so the download starts without a detour to the
        // unknown-sources settings.
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        return Host.main();
    }

    private static PanUpdateDialogFragment updateDialog(Activity activity) {
        // Waits until the update check has added a fragment tagged "update" to the activity's
        // framework fragment manager, then asks the same manager again for the result.
        Host.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("update") != null);
        return (PanUpdateDialogFragment) activity.getFragmentManager().findFragmentByTag("update");
    }
}
