// Stand-in for com.wuliang.lib.RomUtils (the ROM lookup): only getRomInfo().getName(), the
// device's maker as Build reports it, in lower case.
package com.wuliang.lib;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public class RomUtils {

    public static class RomInfo {
        private final String name;

        RomInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static RomInfo getRomInfo() {
        String name = !TextUtils.isEmpty(Build.MANUFACTURER) ? Build.MANUFACTURER : Build.BRAND;
        return new RomInfo(TextUtils.isEmpty(name) ? "unknown" : name.toLowerCase(Locale.US));
    }
}
