/*
 * Runs the Screens test through JUnit from a plain main method, so the app starts under AppRunner
 * just as a test would and its screens are printed. Before the run, System.out and System.err both
 * go to target/start.log, so everything the app prints lands there. Screens alone writes to the
 * console, through a stream on the real stdout descriptor. The test launches the launcher, taps
 * through the policy dialog if one shows, and waits for the next activity. It then prints every
 * visible text of each screen's view tree, depth first, under a "== name" header.
 */
package com.valvavia.fmspeed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

/**
 * Starts the program: the backend replacement server, then the app in Robolectric as Android
 * starts it (RocketApp from the manifest, LauncherActivity from the launcher intent), followed to
 * the main screen. Prints what each screen shows; the app's own logs go to target/start.log.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // FileOutputStream throws FileNotFoundException when the target folder does not exist, so
        // main then ends before any test runs.
        System.setErr(new PrintStream(new FileOutputStream("target/start.log"), true));
        System.setOut(System.err);
        Result result = JUnitCore.runClasses(Screens.class);
        // Traces go through Screens.out because System.out now points at the log file, not the
        // console.
        result.getFailures().forEach(f -> Screens.out.println(f.getTrace()));
        // The exit status is 0 only when every test passed, else 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(AppRunner.class)
    public static class Screens {
        /**
         * Opened on FileDescriptor.out, so it bypasses the setOut redirect in main; autoflush
         * prints each line at once.
         */
        static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

        @Test
        public void start() {
            out.println("backend replacement server: " + Host.server.baseUrl());
            Activity launcher = Host.launch();
            show(launcher.getClass().getSimpleName(), launcher.getWindow().getDecorView());
            // A null dialog, or one no longer showing, means there is no policy step, and the flow
            // goes straight on to the next activity.
            Dialog policy = ShadowDialog.getLatestDialog();
            if (policy != null && policy.isShowing()) {
                show("PolicyDialog", policy.getWindow().getDecorView());
                // The agree button stays disabled through a five-second countdown (see
                // StartupJobsTest), so the clock is advanced first; an earlier click would do
                // nothing.
                Host.idle(Duration.ofSeconds(5));
                View agree = policy.findViewById(R.id.agree);
                out.println("(wait 5 s, tap \"" + ((TextView) agree).getText() + "\")");
                agree.performClick();
            }
            Host.idle(Duration.ofMillis(100));
            Activity main = Host.next(launcher);
            // Forty rounds of 100 ms idle plus a 50 ms real sleep advance about 4 s of looper time
            // over about 2 s of wall time. This lets work on other threads post its results before
            // the main screen is printed.
            for (int i = 0; i < 40; i++) {
                Host.idle(Duration.ofMillis(100));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the waiting short; the main screen is still printed.
                    break;
                }
            }
            show(main.getClass().getSimpleName(), main.getWindow().getDecorView());
        }

        static void show(String screen, View root) {
            out.println("== " + screen);
            print(root);
        }

        static void print(View view) {
            // A view that is not VISIBLE is skipped together with its whole subtree, even if some
            // children are visible.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                String s = text.getText().toString().trim();
                // Only an empty EditText falls back to its hint, shown in brackets: an empty field
                // with hint "x" prints "[x]". Other TextViews with only a hint print nothing.
                if (s.isEmpty() && view instanceof EditText && text.getHint() != null) {
                    s = "[" + text.getHint() + "]";
                }
                if (!s.isEmpty()) {
                    // Line breaks become spaces, so each text stays on one output line, indented
                    // under its screen header.
                    out.println("  " + s.replace("\n", " "));
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are visited in index order, so the output follows the layout's draw
                // order, not its position on screen.
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            }
        }
    }
}
