/*
 * Unrelated static helpers: this app's package info, a byte-count formatter, hiding the soft
 * keyboard and a dp-to-pixel conversion.
 */
package com.valvavia.fmspeed.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

public class Utils {

    /**
     * 本应用的包信息，取不到时返回 null
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 字节数转成可读的大小，例如 1536 得到 "1.50KB"，3145728 得到 "3.00MB"
     */
    public static String frormatByte(long size) {
        // Each branch picks the largest unit the size reaches: 1023 gives "1023B" and 1024 gives
        // "1.00KB". GB is the last unit, so larger sizes still print in GB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * 收起软键盘
     */
    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token of any view in the window is enough; the 0 asks for no special hide
            // flags.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5 and gives 5.
        return (int) (dp * density + 0.5f);
    }
}
