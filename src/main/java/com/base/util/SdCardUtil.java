/*
 * Reports whether external storage is mounted and picks a cache directory path, logging through
 * LogUtil.trace.
 */
package com.base.util;

import android.content.Context;
import android.os.Environment;

public class SdCardUtil{

	private static final String TAG = "SdCardUtil";
	
	/**
	 * 判断 SDCard 是否存在 [当没有外挂 SD 卡时,内置 ROM 也被识别为存在 SD 卡]
	 */
	protected static boolean isExsitsSdcard() 
	{
		// True only for MEDIA_MOUNTED; any other state, read-only included, gives false.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
			return true;
		}
		else 
		{
			return false;
		}
	}

	/**
	 * 作用：判断外部存储是否可以使用了
	 */
	public static boolean isExternalStorageEnable()
	{
		String state = Environment.getExternalStorageState();
		LogUtil.trace(TAG, "<func: isExternalStorageEnable> enter, external storage state:"+ state);
		if( Environment.MEDIA_MOUNTED.equals(state) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 作用：获取存放缓存文件的路径
	 */
	public static String getDiskCacheDir(Context context)
	{
		String cachePath;

		// The external cache is used when storage is mounted or not removable; otherwise the app's
		// internal cache directory is used.
		if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() )
		{
			cachePath = context.getExternalCacheDir().getPath();
		}
		else
		{
			cachePath = context.getCacheDir().getPath();
		}

		LogUtil.trace(TAG, "<func: getDiskCacheDir> cachePath:"+cachePath);
		return cachePath;
	}
}
