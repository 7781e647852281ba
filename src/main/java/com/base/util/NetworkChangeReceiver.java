/*
 * Turns the system connectivity broadcast into three app-wide broadcasts: mobile connected, Wi-Fi
 * connected, or disconnected. Each is sent through BaseApplication.getInstance() and logged via
 * LogUtil.trace. The object that callers create acts as a controller: registerReceiver builds a
 * second instance and registers it for CONNECTIVITY_ACTION on the application context, and
 * onReceive runs on that second instance. unregisterReceiver undoes this, and both calls do
 * nothing when already in the requested state.
 */
package com.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.base.application.BaseApplication;

/**
 * describe：网络监听注册广播，仅监听移动网络/wifi的连接变化
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static String TAG = NetworkChangeReceiver.class.getSimpleName();

    public static final String ACTION_NET_DISCONNECTED = "ACTION_NET_DISCONNECTED";
    public static final String ACTION_MOBILE_CONNECTED = "ACTION_MOBILE_CONNECTED";
    public static final String ACTION_WIFI_CONNECTED = "ACTION_WIFI_CONNECTED";

    private Context mContext;
    private NetworkChangeReceiver netWorkChangReceiver;

    public NetworkChangeReceiver(Context mContext) {
        // Keeps the application context, so registration and unregistration go through the same
        // context whatever the caller passes.
        this.mContext = mContext.getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Without network info in the intent, nothing is broadcast.
            if (info == null) {
                return;
            }

            if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                // Other connected types send no broadcast.
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    LogUtil.trace(TAG, getConnectionType(info.getType()) + "连上");
                    //连上移动广播
                    BaseApplication.getInstance().sendBroadcast(new Intent(ACTION_MOBILE_CONNECTED));
                }

                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    LogUtil.trace(TAG, getConnectionType(info.getType()) + "连上");
                    //连上wifi广播
                    BaseApplication.getInstance().sendBroadcast(new Intent(ACTION_WIFI_CONNECTED));
                }
            } else {
                // Any state other than connected and available, for any network type, counts as a
                // disconnect; for types other than mobile and Wi-Fi, the logged type name is
                // empty.
                LogUtil.trace(TAG, getConnectionType(info.getType()) + "断开");
                //网络断开广播
                BaseApplication.getInstance().sendBroadcast(new Intent(ACTION_NET_DISCONNECTED));
            }
        }
    }

    /**
     * 注册广播
     */
    public void registerReceiver() {
        if (netWorkChangReceiver != null) {
            // Prevents a second registration of the inner receiver while one is active.
            return;
        }
        netWorkChangReceiver = new NetworkChangeReceiver(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(netWorkChangReceiver, filter);
    }

    /**
     * 取消注册
     */
    public void unregisterReceiver() {
        if (netWorkChangReceiver != null) {
            LogUtil.trace(TAG, "<unregisterReceiver>");
            mContext.unregisterReceiver(netWorkChangReceiver);
            // Clearing the field lets registerReceiver register again later.
            netWorkChangReceiver = null;
        }
    }

    /**
     *
     * @param type 网络类型
     * @return TYPE_MOBILE : 移动网络数据
     *         TYPE_WIFI : 无线网络
     */
    private String getConnectionType(int type) {
        String connType = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "4G网络数据";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }
}
