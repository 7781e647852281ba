/*
 * Static helpers for the updater. They copy files with an optional byte limit, check for and
 * delete files, read version data from APK archives through PackageManager, measure free external
 * storage and compare dotted version strings. Most of them log their inputs and report failure by
 * return value (false, "0.0.0", "unknown") rather than by throwing.
 */
package com.telritra.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.base.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    static String TAG = "Utils";

    /**
     * Returns "unknown" only when PackageManager cannot find the app's own package.
     */
    public static String getVersion(Context context) {
        try {
            PackageInfo manager = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
            return manager.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * Copies in 8192-byte chunks and stops before the chunk that would push the running total past
     * maxSize; 0 means no limit. Example: with maxSize 10000 the first chunk brings the total to
     * 8192 and is written, and the second brings it to 16384, so the loop stops with 8192 bytes
     * written and still returns true. Returns false for empty paths, a missing, non-regular or
     * unreadable source, a missing destination directory, or an I/O exception.
     */
    private static boolean copyPartFile(String srcLocation, String desLocation, long maxSize) {
        LogUtil.trace(TAG, "<func: copyPartFile> src : " + srcLocation + "  dst : " + desLocation);
        if (TextUtils.isEmpty(srcLocation) || TextUtils.isEmpty(desLocation)) {
            return false;
        }
        File fromFile = new File(srcLocation);
        File toFile = new File(desLocation);
        if (!fromFile.exists()) {
            LogUtil.warn(TAG, "<func: copyPartFile> fromFile is not exists.");
            return false;
        }
        if (!fromFile.isFile()) {
            LogUtil.warn(TAG, "<func: copyPartFile> fromFile is not file.");
            return false;
        }
        if (!fromFile.canRead()) {
            LogUtil.warn(TAG, "<func: copyPartFile> fromFile can not be read.");
            return false;
        }
        // The destination directory is never created here; callers must make it first.
        if (!toFile.getParentFile().exists()) {
            LogUtil.warn(TAG, "<func: copyPartFile> toFile parentFile is not exists.");
            return false;
        }

        if (toFile.exists()) {
            LogUtil.warn(TAG, "<func: copyPartFile> toFile is exists, first delete it.");
            toFile.delete();
        }

        try {
            FileInputStream fosfrom = new FileInputStream(fromFile);
            FileOutputStream fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[8192];
            int c;
            int size = 0;
            while ((c = fosfrom.read(bt)) > 0) {
                size += c;
                if (size > maxSize && maxSize != 0) {
                    break;
                }
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.flush();
            fosto.close();
            LogUtil.trace(TAG, "<func: copyPartFile> copy normal closed.");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.warn(TAG, "<func: copyPartFile> exception : " + ex.getMessage());
        }
        return false;
    }

    /**
     * maxSize 0 turns the limit off, so the whole file is copied.
     */
    public static boolean copyFile(String srcLocation, String desLocation) {
        return copyPartFile(srcLocation, desLocation, 0);
    }

    /**
     * A null or empty path counts as missing.
     */
    public static boolean isFileExist(String from) {
        if (TextUtils.isEmpty(from)) {
            return false;
        }
        File f = new File(from);
        boolean ret = f.exists();
        LogUtil.trace(TAG, "<func: isFileExist> ret : " + ret);
        return ret;
    }

    public static void deleteFile(String filePath) {
        LogUtil.trace(TAG, "<func: deleteFile> enter.  filePath : " + filePath);
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File f = new File(filePath);
        if (f.exists()) {
            boolean ret = f.delete();
            LogUtil.trace(TAG, "<func: deleteFile>  delete ret : " + ret);
        }
        LogUtil.trace(TAG, "<func: deleteFile> exit.");
    }

    /**
     * Returns "0.0.0" for a missing or unparsable archive. That compares lower than any version
     * with a non-zero part, so UpdateApi deletes such a file as outdated.
     */
    public static String getPackageVersion(Context context, String path) {
        if (!isFileExist(path)) {
            return "0.0.0";
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            return info.versionName;
        }
        return "0.0.0";
    }

    /**
     * Valid means the file exists, parses as an archive and has a positive versionCode; installApk
     * re-copies while this is false.
     */
    public static boolean isValidPackage(Context context, String path) {
        LogUtil.trace(TAG, "<func: isValidPackage> enter.  path : " + path);
        if (!isFileExist(path)) {
            LogUtil.trace(TAG, "<func: isValidPackage> path is not exists.");
            return false;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            LogUtil.trace(TAG, "<func: isValidPackage> info.versionCode : " + info.versionCode);
            return info.versionCode > 0;
        } else {
            LogUtil.trace(TAG, "<func: isValidPackage> info is null.");
        }
        return false;
    }

    /**
     * Free bytes equal available blocks times block size on the primary external storage; for
     * example, 10,000 blocks of 4096 bytes give 40,960,000.
     */
    public static long getAvailableExternalMemorySize(Context context) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * 返回版本号高低：本地版本低于网络版本时返回false，否则返回true
     */
    public static boolean compareVersion(String local, String net) {
        // Walks the dotted parts from the left and stops at the first part that differs. A lower
        // local part gives false, a higher one gives true, and all-equal or null inputs give true.
        // Example: local "1.2.1" against net "1.10" matches 1 with 1, then 2 < 10 gives false.
        LogUtil.trace(TAG, "<func: compareVersion> enter.  local : " + local + "  net : " + net);
        boolean ret = true;
        if (local == null || net == null) {
            ret = true;
            return ret;
        }

        String[] vLocal = local.split("\\.");
        String[] vNet = net.split("\\.");
        if (vLocal == null || vNet == null) {
            ret = true;
            return ret;
        }

        ret = true;
        // A missing part counts as 0, so "1.2.1" is lower than "1.2.1.3".
        for (int i = 0; i < Math.max(vLocal.length, vNet.length); i++) {
            try {
                int ver1 = i < vLocal.length ? Integer.valueOf(vLocal[i]) : 0;
                int ver2 = i < vNet.length ? Integer.valueOf(vNet[i]) : 0;
                if (ver1 >= ver2) {
                    ret = true;
                    if (ver1 > ver2) {
                        ret = true;
                        break;
                    }
                } else {
                    ret = false;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error(TAG, "<func: compareVersion> exception : " + e.getMessage());
            }
        }
        LogUtil.trace(TAG, "<func: compareVersion> exit.  ret : " + ret);
        return ret;
    }

    /**
     * Collects every package name PackageManager lists and checks membership; a null list gives
     * false.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packagename);
    }
}
