/*
 * Returns the running device's API level, read straight from Build.VERSION.SDK_INT.
 */
package com.valvavia.fmspeed.util;

import android.os.Build;

public class SystemUtil {

    /**
     * 系统 API 版本号
     */
    public static int getSystemVersionCode() {
        return Build.VERSION.SDK_INT;
    }
}
