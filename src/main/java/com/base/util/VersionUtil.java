/*
 * Identifies the app type from its package name and builds file paths for a downloaded update and
 * its install copy. It also reads the installed version name and code and compares dotted version
 * strings. getDownloadTmpFile and getDownloadRealFile share getAppPath, so their paths differ only
 * by suffix.
 */
package com.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.base.application.BaseApplication;

import java.io.File;

public class VersionUtil {
	
	private static final String TAG = VersionUtil.class.getSimpleName();

	/** 封包Package */
	public static final String PACKAGE_BITQIU_PAN = "com.bitqiu.pan";

	/** 当前App类型（0:空，1:比特云盘） */
	public static final int APP_NULL = 0;
	public static final int APP_TYPE_BITQIU = 1;

	public static int getAppType() {
		int type = APP_NULL;
		String packageName = BaseApplication.getInstance().getApplicationInfo().packageName;
		if (packageName.equals(PACKAGE_BITQIU_PAN)) {
			type = APP_TYPE_BITQIU;
		} else {
			type = APP_TYPE_BITQIU;
		}

		return type;
	}

	public static String getDownloadTmpFile(Context context, int app_type) {
		return getAppPath(context, app_type) + ".tmp";
	}

	public static String getDownloadRealFile(Context context, int app_type) {
		return getAppPath(context, app_type) + ".apk";
	}

	/** 安装文件所在路径 */
	public static String getInstallFileDir(Context context) {
		return context.getExternalCacheDir().getPath() + File.separator + "tmp";
	}

	/** 安装文件全路径 */
	public static String getInstallFileFullPath(Context context) {
		return getInstallFileDir(context) + "/tmp.apk";

	}

	/**
	 * Type 1 appends "/1", so the download goes to "<filesDir>/1.tmp" and then "<filesDir>/1.apk".
	 * Any other type appends the suffix to filesDir itself, e.g. "<filesDir>.tmp", which lies
	 * outside that directory.
	 */
	private static String getAppPath(Context context, int app_type) {
		String path = context.getApplicationContext().getFilesDir().getAbsolutePath();
		if (app_type == APP_TYPE_BITQIU) {
			path = path + File.separator + "1";
		}
		return path;
	}
	
	// 获取版本名称
	public static String getVersionName() {
		// Stays "unknown" if the package lookup fails; getVersionCode falls back to 0 in the same
		// way.
		String versionName = "unknown";
		PackageInfo pi;
		try {
			pi = BaseApplication.getInstance().getPackageManager()
					.getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static int getVersionCode() {
		int versionCode = 0;
		PackageInfo pi;
		try {
			pi = BaseApplication.getInstance().getPackageManager()
					.getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 版本号码大小判断
	 * 
	 * @param s
	 * @param L
	 * @return
	 * 
	 * @example e.g. 2.2.0.0 > 2.1.0 adapt to 2.1
	 * */
	public static boolean compareVersion(String s, String L) {
		// True only when s is strictly newer. Missing parts count as 0, so "2.1" against "2.1.0"
		// is equal and gives false.
		if (s == null || L == null) {
			return false;
		}
		try {
			Log.i("kcc", "compare version :s->" + s);
			Log.i("kcc", "compare version :L->" + L);
			String[] versionA = s.split("\\.");
			String[] versionB = L.split("\\.");
			int cntA = versionA.length;
			int cntB = versionB.length;
			int cnt = cntA > cntB ? cntA : cntB;
			int[] ss = new int[cnt];
			int[] ll = new int[cnt];
			for (int i = 0; i < cnt; ++i) {
				ss[i] = 0;
				ll[i] = 0;
			}
			// A part that is not an integer stops parsing that side and leaves it and later parts
			// at 0, so "2.1a.3" reads as 2.0.0.
			for (int i = 0; i < cntA; ++i) {
				try {
					ss[i] = Integer.valueOf(versionA[i]);
				} catch (Exception e) {
					break;
				}
			}
			for (int i = 0; i < cntB; ++i) {
				try {
					ll[i] = Integer.valueOf(versionB[i]);
				} catch (Exception e) {
					break;
				}
			}
			for (int i = 0; i < cnt; ++i) {
				if (ss[i] > ll[i]) {
					return true;
				} else if (ss[i] < ll[i]) {
					return false;
				}
			}
			return false;
		} catch (Exception e) {
			Log.i("kcc", "compare version exception:"+e.getMessage());
		}
		return false;
	}
}
