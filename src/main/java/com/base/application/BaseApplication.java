/*
 * Process-wide base that keeps the singleton, a list of live activities and the foreground
 * activity's handler. onCreate does its setup only in the process whose name matches the package:
 * the instance, cookie helper, network receiver, log paths, first-start flag and a crash handler
 * that logs and kills the process. The activity list is created in every process. Activities
 * register through addAct and RemoveAct and hand over their handler through setCurrHandler; the
 * send methods post to whichever handler was set last. Exit and low memory finish every listed
 * activity, then kill the process.
 */
package com.base.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.base.util.Const_DirPath;
import com.base.util.CookieHelper;
import com.base.util.LogUtil;
import com.base.util.NetworkChangeReceiver;
import com.base.util.SdCardUtil;
import com.base.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseApplication extends Application {

    public interface LoginListener {
        void loginSuccess();

        void loginFailed();
    }

    public static final String KEY_APP_CHANNEL_MTA_NAME = "UMENG_CHANNEL";
    /**
     * Set only in the main process; elsewhere getCookie returns null.
     */
    private static CookieHelper mCookie;
    public LoginListener loginListener;
    private static String TAG = BaseApplication.class.getSimpleName();
    /**
     * Handler of the activity that last called setCurrHandler. It is null before the first call
     * and after exitApp, and it still points at that activity after it stops.
     */
    private Handler mCurrHandler = null;
    /**
     * Returns null in processes other than the main one, because only the main process assigns
     * instance.
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    // Singleton,!!!Should just be initialized once!!!
    protected static BaseApplication instance;
    /**
     * Created at the end of onCreate; it holds activities in the order addAct saw them.
     */
    private List<Activity> actList = null;// Activity List
    // 标记是否为首次启动
    protected boolean isFirstStarted = false;

    protected String mProcessName;
    private String strBhuVersionName = null;

    public void addAct(Activity act) {
        // Appended in call order, so the last element is the most recently created activity still
        // listed.
        if (actList != null) {
            actList.add(act);
        }
        for (int i = 0; i < actList.size(); i++) {
            LogUtil.debug(TAG, "<func: addAct> ---" + i + "-----"
                    + actList.get(i).getClass().getSimpleName());
        }
    }

    public Activity getCurrAct() {
        // Returns the last registered activity, not necessarily the one on screen.
        if (actList.size() > 0) {
            return actList.get(actList.size() - 1);
        }
        return null;
    }

    public void exitApp() {
        LogUtil.error(TAG, "<func: exitApp() > enter");
        // The handler is dropped first, so messages sent during teardown are only logged as
        // warnings.
        mCurrHandler = null;
        finishAllActivities();
        // kill own process
        android.os.Process.killProcess(android.os.Process.myPid());
    }/* exitApp */

    public Handler getCurrHandler() {
        return mCurrHandler;
    }

    public static CookieHelper getCookie() {
        return mCookie;
    }

    /**
     * 获取包信息
     */
    public PackageInfo getPackageInfo() {
        // Returns null when the package lookup fails.
        PackageInfo packageInfo = null;
        PackageManager pm = this.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public String getProcessNameT() {
        // Cached after the first lookup. The lookup scans the running processes for this pid, and
        // falls back to ApplicationInfo.name, the Application class name, when no entry matches.
        if (mProcessName == null) {
            ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
            List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
            if (l != null) {
                Iterator<RunningAppProcessInfo> i = l.iterator();
                while (i.hasNext()) {
                    ActivityManager.RunningAppProcessInfo info = i.next();
                    if (info.pid == android.os.Process.myPid()) {
                        mProcessName = info.processName;
                        LogUtil.trace(TAG,
                                "<File: " + TAG + "  Func: getProcessNameT> processName : " + mProcessName
                                        + "  packageName : " + getPackageName());
                    }
                }
            }
            if (mProcessName == null) {
                mProcessName = this.getApplicationInfo().name;
            }

        }
        return mProcessName;
    } /* getProcessNameT */

    public String getAppChannelInfo() {
        String strNewAppChannel = null;

        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                strNewAppChannel = appInfo.metaData.getString(KEY_APP_CHANNEL_MTA_NAME);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // When the meta-data entry is missing or StringUtil.isNull rejects it, the fixed default
        // is used.
        strNewAppChannel = StringUtil.isNull(strNewAppChannel) ? "VALVAVIA" : strNewAppChannel;
        return strNewAppChannel;

    }

    public String getAppPID() {
        String strNewAppPID = null;

        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                strNewAppPID = appInfo.metaData.getString("VALVAVIA_PID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Same fallback rule as getAppChannelInfo, keyed on the VALVAVIA_PID meta-data.
        strNewAppPID = StringUtil.isNull(strNewAppPID) ? "PIDDefault" : strNewAppPID;
        return strNewAppPID;


    }

    // Return the flag of checking whether this is first started or not
    private boolean checkFirstStarted() {
        // Only the first launch after an install or upgrade gives true. If 5 is stored and 6 is
        // installed, the result is true and 6 is stored; the next launch compares 6 > 6 and gives
        // false. A downgrade also gives false.
        PackageInfo pInfo = getPackageInfo();
        int versionCode = pInfo.versionCode;
        // For versionName 1.2 and versionCode 6 this builds v1.2Build6.
        strBhuVersionName = "v" + pInfo.versionName + "Build" + pInfo.versionCode;
        LogUtil.trace(TAG, "<func: checkFirstStarted> BhuVersionName:" + strBhuVersionName);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The key embeds the application label, so a changed label reads the default 0 and counts
        // as a first start.
        final String VERSION_KEY = "%s_verion";
        String app_version = String.format(VERSION_KEY, getApplicationName());
        int last_version = preferences.getInt(app_version, 0);
        LogUtil.trace(TAG, "<func: checkFirstStarted> last_version:" + last_version);
        if (versionCode > last_version) {
            // this is first started
            preferences.edit().putInt(app_version, versionCode).commit();
            LogUtil.trace(TAG, "<func: checkFirstStarted> this is first started, versionCode:" + versionCode
                    + " versionName:" + pInfo.versionName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The base path is always set from the app name; file logging starts only when external
     * storage is usable. Its first argument, 3 * 1024 * 1024, is 3145728.
     */
    public void initSetting() {
        String appName = getApplicationName();
        LogUtil.trace(TAG, "<func: initSystemSetting> appName=" + appName);
        Const_DirPath.setBasePath(appName);

        if (SdCardUtil.isExternalStorageEnable()) {
            LogUtil.init((3 * 1024 * 1024), 2,
                    Const_DirPath.getLogPath(), appName);
        }
    }

    /**
     * 获取应用的名称
     */
    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            // Reads the label the package manager shows for this app.
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager
                .getApplicationLabel(applicationInfo);
        return applicationName;
    }

    public String getBhuVersionName() {
        return strBhuVersionName;
    }

    public boolean isBackground() {
        // Looks for the process named exactly like the package, which is the main process. It
        // returns true when that process is not at foreground importance, and false when no such
        // process is listed.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(getPackageName())) {
                if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 判断应用是在前台
     */
    public boolean isRunningForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Checks only the most recent task: true when its top activity belongs to this package.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName)
                && currentPackageName.equals(getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * 检测应用是否启动
     */
    public boolean isAppStart() {
        String packageName = this.getPackageName();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 100 tasks; true when a task's top and base activities both belong to this
        // package.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(100); // 获取运行的task
        for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfos) {
            ComponentName component = taskInfo.topActivity;
            // 找到task的名字
            if (component.getPackageName().equals(packageName)
                    && taskInfo.baseActivity.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        LogUtil.trace(TAG, "<File: " + TAG + "  Func: onCreate> >>>>>>>>>>>>>>>>>enter. " + this);

        super.onCreate();
        if (!StringUtil.isNull(getProcessNameT())) {
            LogUtil.trace(TAG, "<func: onCreate> enter, processName:" + getProcessNameT());
        }
        // Setup runs only in the main process, whose name equals the package name. A process such
        // as com.example.app:push is skipped, so it gets no instance, cookie helper or crash
        // handler.
        if (!StringUtil.isNull(getProcessNameT()) && getProcessNameT().equalsIgnoreCase(this.getPackageName())) {

            instance = this;

            mCookie = new CookieHelper(this);
            new NetworkChangeReceiver(this).registerReceiver();
            initSetting();
            isFirstStarted = checkFirstStarted();
            // The device summary is built once and captured by the crash handler, which appends
            // the stack trace to it, so a crash log holds both.
            final StringBuilder sb = new StringBuilder();
            sb.append("API Version code is ").append(Build.VERSION.SDK_INT + "; ");
            sb.append("Model is ").append(Build.BRAND + "-" + Build.MODEL + ";");

            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    // Prints the trace to standard error and also into the writer that feeds the
                    // log text.
                    e.printStackTrace();
                    e.printStackTrace(printWriter);
                    sb.append(writer.toString());
                    LogUtil.error(TAG, "Catch Crash Exception:" + sb.toString());
                    // The process is killed right after logging, and the previous default handler
                    // is never called.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            LogUtil.error(TAG, sb.toString());
        }

        // Runs in every process, after setup, so activities can only register once onCreate has
        // finished.
        actList = new ArrayList<Activity>();
        LogUtil.trace(TAG, "<File: " + TAG + "  Func: onCreate> <<<<<<<<<<<<<<<<<<<<exit.");
    }/* onCreate */

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Every listed activity is told to finish before the process is killed.
        finishAllActivities();
        /* kill self */
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void RemoveAct(Activity act) {
        if (actList != null) {
            actList.remove(act);
        }
        for (int i = 0; i < actList.size(); i++) {
            LogUtil.debug(TAG, "<func: RemoveAct> ---" + i + "-----"
                    + actList.get(i).getClass().getSimpleName());
        }
        int nCount = 0;
        if (actList != null) {
            nCount = actList.size();
        }

    }

    /**
     * send empty message
     */
    public void sendEmptyMessage(int what) {
        // Without a current handler the message is dropped and only a warning is logged; the same
        // rule holds for the three send methods below.
        if (null == mCurrHandler) {
            LogUtil.warn(TAG, "<File: " + TAG + "  Func: sendMessage> send what handler is null.");
        } else {
            mCurrHandler.sendEmptyMessage(what);
        }
    }

    /**
     * send empty message, with delay time
     */
    public void sendEmptyMessageDelay(int what, long delayTime) {
        if (null == mCurrHandler) {
            LogUtil.warn(TAG, "<File: " + TAG + "  Func: sendMessage> send what handler is null.");
        } else {
            mCurrHandler.sendEmptyMessageDelayed(what, delayTime);
        }
    }

    /**
     * send message
     */
    public void sendMessage(Message msg) {
        if (null == mCurrHandler) {
            LogUtil.warn(TAG, "<File: " + TAG + "  Func: sendMessage> send msg handler is null.");
        } else {
            mCurrHandler.sendMessage(msg);
        }
    }

    /**
     * send message, with delay Time
     */
    public void sendMessageDelayed(Message msg, long delayTime) {
        if (null == mCurrHandler) {
            LogUtil.warn(TAG, "<File: " + TAG + "  Func: sendMessage> send msg handler is null.");
        } else {
            mCurrHandler.sendMessageDelayed(msg, delayTime);
        }
    }

    /**
     * Set Handler object for each activity, when activity resumed
     */
    public void setCurrHandler(Handler hdlr) {
        // A null handler is still stored after the error is logged, so later sends only log
        // warnings.
        if (null == hdlr) {
            LogUtil.error(TAG, "<Func setCurrHandler> handler is null");
        }
        mCurrHandler = hdlr;
    }

    /**
     * Finish every single activity in the memory
     */
    public void finishAllActivities() {
        LogUtil.debug(TAG, "<Func: finishAllActivities>" + "act count is "
                + actList.size());
        // finish only schedules each activity's destruction, so the list is not changed during
        // this loop; entries leave later when each activity's onDestroy calls RemoveAct.
        for (int i = 0; i < actList.size(); i++) {
            Activity act = actList.get(i);
            LogUtil.debug(TAG, "<Func: finishAllActivities>" + "it's going to finish " + act.getClass().getSimpleName());
            act.finish();
        }
    }

    public boolean isFirstStarted() {
        return isFirstStarted;
    }

    public void setFirstStarted(boolean isFirstStarted) {
        this.isFirstStarted = isFirstStarted;
    }

    /**
     * Returns the live list itself, so changes through it affect the registry.
     */
    protected List<Activity> getActivitieList() {
        return actList;
    }

    public boolean isExistActivity(Class cls) {
        List<Activity> activities = this.getActivitieList();
        for (Activity activity : activities) {
            // Matches the exact class only; an activity of a subclass of cls does not count.
            if (activity.getClass().equals(cls)) {
                return true;
            }
        }
        return false;
    }

}
