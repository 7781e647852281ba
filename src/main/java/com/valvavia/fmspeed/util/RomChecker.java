/*
 * GetRomName works out a vendor name once from Build.MANUFACTURER and Build.BRAND, then caches it
 * in sRomName for every later call.
 */
package com.valvavia.fmspeed.util;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 按厂商判断 ROM：返回 "OPPO"、"HUAWEI"、"VIVO"、"XIAOMI"，其他厂商返回其大写名称，不会返回 null
 */
public class RomChecker {
    private static String sRomName = null;

    public static String GetRomName() {
        if (sRomName != null) {
            return sRomName;
        }
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase(Locale.US);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toUpperCase(Locale.US);
        // Both fields are searched together, so a match in the brand alone is enough. The checks
        // run in order and the first match wins.
        String name = manufacturer + " " + brand;
        if (name.contains("HUAWEI") || name.contains("HONOR")) {
            sRomName = "HUAWEI";
        } else if (name.contains("XIAOMI") || name.contains("REDMI")) {
            sRomName = "XIAOMI";
        } else if (name.contains("OPPO") || name.contains("REALME")) {
            sRomName = "OPPO";
        } else if (name.contains("VIVO")) {
            sRomName = "VIVO";
        } else if (!TextUtils.isEmpty(manufacturer)) {
            sRomName = manufacturer;
        } else if (!TextUtils.isEmpty(brand)) {
            sRomName = brand;
        } else {
            sRomName = "UNKNOWN";
        }
        return sRomName;
    }
}
