/*
 * Process-wide crash hook built as an eager singleton. init records the current default handler
 * and installs this one. On an uncaught exception it writes a report to logcat and to a
 * timestamped file under the app's files directory. It then passes the exception to the earlier
 * handler, or kills the process when there was none. Crashes are only recorded after init has run,
 * and mContext is set there before any report needs it.
 */
package com.valvavia.fmspeed.Crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局未捕获异常处理：把崩溃信息（时间、版本、机型、线程、堆栈）写到 files/crash/ 下的日志文件，
 * 然后交给之前的默认处理器。
 */
public class CrashApphandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashApphandler";
    private static CrashApphandler sInstance = new CrashApphandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashApphandler() {
    }

    public static CrashApphandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // Keeps the application context so the singleton holds no activity; falls back to the
        // given context when that returns null.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 重复 init 时不把自己当作上一个处理器
        if (current != this) {
            // The earlier handler is chained, so it still receives every crash after the report is
            // saved.
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            saveCrashInfo(thread, ex);
        } catch (Throwable e) {
            Log.e(TAG, "save crash info failed:" + e.getMessage());
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler the process is ended here, so the app does not carry on
            // after the crash.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
        // One Date serves both the report time and the file name, so the two always match.
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        sb.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)).append("\n");
        PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        sb.append("version: ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
        sb.append("device: ").append(Build.BRAND).append("-").append(Build.MODEL)
                .append(", api ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("thread: ").append(thread == null ? "" : thread.getName()).append("\n");
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.close();
        sb.append(writer.toString());
        Log.e(TAG, sb.toString());

        File dir = new File(mContext.getFilesDir(), "crash");
        if (!dir.exists()) {
            // The mkdirs result is not checked; if the folder cannot be made, the FileWriter below
            // throws, and uncaughtException catches it.
            dir.mkdirs();
        }
        // Names have one-second resolution and FileWriter opens in overwrite mode, so a second
        // crash within the same second replaces the earlier file.
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".log");
        FileWriter fileWriter = new FileWriter(file);
        try {
            fileWriter.write(sb.toString());
        } finally {
            fileWriter.close();
        }
    }
}
