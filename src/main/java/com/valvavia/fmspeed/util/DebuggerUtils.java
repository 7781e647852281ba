/*
 * Ends the process when the app is debuggable, a debugger attaches or the kernel reports a tracer.
 * checkDebuggableInNotDebugModel checks the debuggable flag once, starts a background thread that
 * polls every 300 ms for a connected debugger or a non-zero TracerPid, and then checks for a
 * tracer once more on the calling thread. Each positive check shows a toast and calls
 * System.exit(0).
 */
package com.valvavia.fmspeed.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.widget.Toast;

import com.valvavia.fmspeed.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

/**
 *  反动态跟踪
 */
public class DebuggerUtils {

    //在非Debug版本里面检测Debug，通过getApplicationInfo().flags做检测

    /**
     * 判断程序是否有调试权限
     *
     * @param context
     * @return 有调试权限返回true，否则返回false
     */
    public static boolean isDebuggable(Context context) {
        // Any exception while reading the flags leaves the answer false.
        boolean debuggable = false;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            debuggable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
        }
        return debuggable;
    }

    /**
     * 当非调试模式时检测是否被动态调试
     *
     * @param context
     */
    public static void checkDebuggableInNotDebugModel(final Context context) {
        // In a debuggable build this always exits the process here, before the watcher thread is
        // started.
        if (isDebuggable(context)) {
            Toast.makeText(context, context.getResources().getText(R.string.app_name) + "已被动态调试", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The loop has no exit condition; an interrupt is only printed and polling
                // continues, so the thread runs for the life of the process.
                while (true) {
                    try {
                        Thread.sleep(300);
                        // 每隔300毫秒检测一次，发现被调试或被跟踪时让程序退出
                        if (Debug.isDebuggerConnected()) {
                            Toast.makeText(context, context.getResources().getText(R.string.app_name) + "已被动态调试", Toast.LENGTH_SHORT).show();
                            System.exit(0);
                        }
                        if (isUnderTraced()) {
                            Toast.makeText(context, context.getResources().getText(R.string.app_name) + "已被其他恶意进程跟踪", Toast.LENGTH_SHORT).show();

                            System.exit(0);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "SafeGuardThread").start(); // 启动线程

        if (isUnderTraced()) {
            Toast.makeText(context, context.getResources().getText(R.string.app_name) + "已被其他恶意进程跟踪", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    /**
     * 判断当前是否被跟踪（判断进程的状态）
     *
     * @return
     */
    private static boolean isUnderTraced() {
        // Reads this process's /proc/<pid>/status and looks for the TracerPid line; for example
        // "TracerPid:\t0" splits on the colon into two parts, trims to 0 and means untraced, while
        // any other number returns true. Lines that do not split into exactly two parts are
        // skipped, and any read or parse error yields false.
        String statusPath = String.format(Locale.US, "/proc/%d/status", android.os.Process.myPid());
        File statusFile = new File(statusPath);
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(statusFile));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("TracerPid")) {
                    String[] split = line.split(":");
                    if (split.length == 2) {
                        int tracerPid = Integer.parseInt(split[1].trim());
                        if (tracerPid != 0) {
                            return true;
                        }
                    }
                }
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
