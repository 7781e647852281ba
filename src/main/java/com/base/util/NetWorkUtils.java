/*
 * Maps the device's active network to one of four string labels, for callers that only need a
 * coarse connection type and not network details.
 */
package com.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络类型：wifi、eg（移动数据 2G/3G/4G）、disconnect（无网络），其他已连接类型为 unknown
 */
public class NetWorkUtils {
    public static final String NETWORK_TYPE_WIFI = "wifi";
    public static final String NETWORK_TYPE_3G = "eg";
    public static final String NETWORK_TYPE_DISCONNECT = "disconnect";
    public static final String NETWORK_TYPE_UNKNOWN = "unknown";

    public static String getNetworkTypeName(Context context) {
        // A null context counts as no network instead of throwing.
        if (context == null) {
            return NETWORK_TYPE_DISCONNECT;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, and an active but unconnected network
        // all end as disconnect.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_TYPE_DISCONNECT;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE_WIFI;
        }
        // Every mobile-data network gives eg whatever its generation; any other connected type,
        // such as ethernet, falls to unknown.
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_TYPE_3G;
        }
        return NETWORK_TYPE_UNKNOWN;
    }
}
