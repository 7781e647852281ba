/*
 * Static entry points that forward each call to the shared UpdateApi singleton. Callers use it to
 * register the application, start a version check with a callback and version data, and read or
 * delete the downloaded APK.
 */
package com.telritra.update;

import android.app.Application;
import android.content.Context;

import com.telritra.update.entity.UpdateBean;

public class BhuUpdateTool {

    public static void setApp(Application app) {
        UpdateApi.getInstance().setApp(app);
    }

    public static void checkUpdate(UpdateCallback updateCallback, UpdateBean versionInfo) {
        UpdateApi.getInstance().startCheckUpdate(updateCallback, versionInfo);
    }

    public static String getApk(Context context) {
        return UpdateApi.getInstance().getApk();
    }

    public static void deleteApk(Context context) {
        UpdateApi.getInstance().deleteApk();
    }

}
