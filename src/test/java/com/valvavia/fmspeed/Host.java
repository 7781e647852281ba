/*
 * Runs the host side of a test in one place. Loading the class starts the backend server once and
 * puts its base URL in the fmspeed.server system property. The other static helpers drive the one
 * Robolectric application and its main Looper. launch, main and login all go through start, which
 * builds an activity and then drains the main looper. next turns the last intent an activity fired
 * into a running activity. waitUntil polls a condition, sleeping in real time and draining the
 * main looper on each pass, so replies that background work posts to the main thread are
 * delivered.
 */
package com.valvavia.fmspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.GameDataManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Does the host's part of a test: the backend replacement server, the launcher intent, and starting
 * each activity the app asks for, as Android would.
 */
public final class Host {

    /**
     * Created once, when Host is first loaded, and shared by every test that uses it, so tests put
     * back the server switches they change.
     */
    public static final BackendServer server;

    static {
        try {
            // Port 0 is passed in, and the address actually used is read back from baseUrl below.
            server = BackendServer.start(0);
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception, so a failed start is wrapped;
            // Host then fails to load and every test touching it errors.
            throw new ExceptionInInitializerError(e);
        }
        // Set only after start, since the base URL is known only once the server runs.
        System.setProperty("fmspeed.server", server.baseUrl());
    }

    private Host() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app from its launcher intent: RocketApp comes from the manifest, the activity from
     * the intent. Android keeps the network state as a sticky broadcast, handed to each receiver of it.
     */
    public static Activity launch() {
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Resolves the launcher activity that the manifest declares for this package; if there is
        // none, the intent is null and start throws NullPointerException.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Launches the app with the privacy policy already accepted and waits on the main screen until the game lists are in. */
    public static MainActivity main() {
        ConfigManager.getIns().updateAgreePrivalityPolicy();
        Activity launcher = launch();
        // Moves the main looper clock 100 ms, so the launcher's delayed work runs and it fires the
        // intent that next picks up.
        idle(Duration.ofMillis(100));
        MainActivity main = (MainActivity) next(launcher);
        // The top list stops being empty only once the game data has come back from the backend.
        waitUntil(() -> !GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_TOP));
        return main;
    }

    /** Logs a phone user in through LoginActivity, reading the SMS code the server sent; returns the user id. */
    public static String login(String phone) {
        Activity login = start(new Intent(app(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.user_phone)).setText(phone);
        ((CheckBox) login.findViewById(R.id.checkbox_agree)).setChecked(true);
        // The server keeps the code it "sent" per phone, so the test reads it from there instead
        // of from any UI.
        login.findViewById(R.id.get_user_authcode).performClick();
        waitUntil(() -> server.smsCode(phone) != null);
        ((EditText) login.findViewById(R.id.user_authcode)).setText(server.smsCode(phone));
        login.findViewById(R.id.btn_login).performClick();
        // The activity finishing marks a successful login; if it never finishes, waitUntil fails
        // after 15 s.
        waitUntil(login::isFinishing);
        return server.userIdByPhone(phone);
    }

    /** Installs a game package on the device, as an installed game has it. */
    public static void install(String pkg, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        // The package name is set on both PackageInfo and ApplicationInfo so lookups through
        // either agree; versionName may be null, as one caller passes.
        info.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // Needs an explicit component: without one this throws NullPointerException, and an
            // unknown class becomes an AssertionError that fails the test.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible;
            // idle then runs what those steps posted.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that {@code from} started last, started in turn; null if it started none. */
    public static Activity next(Activity from) {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the start
        // after it, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Runs what is due on the main thread, after the given time has passed on its clock. */
    public static void idle(Duration time) {
        // Advances the main looper clock by time and runs everything scheduled up to the new time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    public static void idle() {
        // Runs only what is due now; the clock does not move, so delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (network, threads) run until the condition holds, running the main thread meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        // The 15 000 ms limit is wall-clock time; the looper clock never moves here, so
        // main-thread delays never fall due during the wait.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Sleeping lets background threads progress; idle then delivers whatever they
                // posted before the condition is checked again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
