/*
 * getAppVersion tells installed from not installed. callApp uses it as its first gate, then builds
 * a launch intent, starts it and maps every outcome to an int code.
 */
package com.valvavia.fmspeed.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageTool {

    /**
     * 已安装应用的版本名，未安装时返回 null
     */
    public static String getAppVersion(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // A null versionName becomes "" so that null keeps meaning only "not installed" to
            // callApp.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 启动游戏：给了 activityName 就启动该界面，否则启动应用的入口界面。
     * 返回 0 成功，1 启动异常，-1 未安装
     */
    public static int callApp(Activity activity, String packageName, String activityName) {
        if (getAppVersion(activity, packageName) == null) {
            return -1;
        }
        try {
            Intent intent;
            if (!TextUtils.isEmpty(activityName)) {
                // This builds an explicit component with the launcher action and category, started
                // as given. A missing activity only shows up when startActivity throws, which
                // returns 1.
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName(packageName, activityName));
            } else {
                intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    return 1;
                }
            }
            // The flag is added for both kinds of intent, so the game opens in its own task rather
            // than on this app's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }
}
