/*
 * Receives the outcome of an update check; UpdateApi.startCheckUpdate calls onNoUpdate,
 * onForceUpdate or onNewVersion.
 */
package com.telritra.update;

/**
 * 检查更新回调
 */
public interface UpdateCallback {
	
	/**
	 * 错误码
	 */
	public static final int ERROR_NET = 1;			//网络错误
	public static final int ERROR_PERMISSION = 2;	//权限问题
	
	public void onNoUpdate();
	
	public void onNewVersion();
	
	public void onForceUpdate();
	
	public void onSmallUpdate();
	
	public void onError(int error);
}
