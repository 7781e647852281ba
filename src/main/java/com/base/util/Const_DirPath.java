/*
 * Builds absolute file and folder paths under a mutable base directory, which defaults to a bitqiu
 * folder at the root of external storage. Each getter concatenates at call time, so a call to
 * setBasePath or setBasePathTV changes every path returned afterwards. Some results end with the
 * separator and others do not, so callers must add it themselves where it is missing.
 */
package com.base.util;

import android.os.Environment;

import com.base.application.BaseApplication;

import java.io.File;

public class Const_DirPath {

	public final static String SEP = File.separator; // 路径分隔符
	public static final String SD_ROOTPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Not final, so the two setters below can replace it; it always ends with SEP, which lets
	 * getters append names directly.
	 */
	public static String BASE_PATH = SD_ROOTPATH + SEP + "bitqiu" + SEP;

	public static final String PROCFG_NAME = "proCfg.xml";
	public static final String RESULT_NAME = "result.xml";
	public static final String REPORT_NAME = "report.xml";


	public final static String getVerionInfoFile() {
		return BASE_PATH + "versionInfo.xml";
	}

	public final static String getScriptPath() {
		return BASE_PATH + "Script" + SEP;
	}

	public final static String getSysConfigFile() {
		return BASE_PATH + "sysCfg.xml";
	}

	public final static String getLicenseFile() {
		return BASE_PATH + "license.xml";
	}

	public final static String getPicPath() {
		return BASE_PATH + "Pic";
	}

	public final static String getTmpPath() {
		return BASE_PATH + "Tmp";
	}

	public final static String getTxtTempPath() {
		return BASE_PATH + "TxtTmp" + SEP;
	}

	public final static String getStatmentsPath() {
		return BASE_PATH + "Statements";
	}

	public final static String getDefaultProPath() {
		return BASE_PATH + "Project" + SEP + "Project_default";
	}

	public final static String loadCfgPath(String basePath, String subPath,
			String cfgFileName) {
		// Joins three parts with separators, e.g. ("/a", "b", "c.xml") gives "/a/b/c.xml"; a
		// basePath that already ends in SEP produces a doubled separator.
		return basePath + SEP + subPath + SEP + cfgFileName;
	}


	public final static void setBasePath(String cusSDPath) { // 设置自定义的SD路径
		// Stays relative to external storage: "demo" yields SD_ROOTPATH + "/demo/".
		BASE_PATH = SD_ROOTPATH + SEP + cusSDPath + SEP;
	}

	public final static void setBasePathTV(String path) { // 设置自定义的路径
		// Takes a complete path instead, appending only the trailing separator.
		BASE_PATH = path + SEP;
	}

	public final static String getLogPath() { // 获得log路径
		return BASE_PATH + "Log";
	}

	public final static String getSharePath() {
		return BASE_PATH + "Share";
	}

	public final static String getDownloadPath() {
		return BASE_PATH + "downloads";
	}

	public final static String getDownloadPathByInnerSDPath(String sdPath) {
		// Built from the given root rather than BASE_PATH, so a custom base path does not affect
		// it.
		return sdPath + Const_DirPath.SEP + "bitqiu" + Const_DirPath.SEP + "downloads";
	}

	public final static String getDownloadPathByOuterSDPath(String sdPath) {
		// Points to the app-specific folder under the given storage root, using the running
		// application's package name.
		return sdPath + "/Android/data/" +  BaseApplication.getInstance().getPackageName() + Const_DirPath.SEP + "downloads";
	}

	public final static String getPreviewPath() {
		return BASE_PATH + "previews";
	}
}
