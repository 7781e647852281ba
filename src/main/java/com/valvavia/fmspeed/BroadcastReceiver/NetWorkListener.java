/*
 * On each broadcast, recomputes whether Wi-Fi and mobile data are connected and posts the result
 * as a sticky EventBus event, so subscribers that register later still get the latest state.
 * Before Android M it queries each network type directly; from M on it walks every network and
 * reads each one's type.
 */
package com.valvavia.fmspeed.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.valvavia.fmspeed.EventBusData.NetStatuInfo;

import org.greenrobot.eventbus.EventBus;

public class NetWorkListener extends BroadcastReceiver {
    /**
     * A single instance is changed and reposted on every broadcast, so anyone holding it sees its
     * latest value.
     */
    private NetStatuInfo mNetStatuInfo = new NetStatuInfo(0);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ConnectivityManager connectMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobile = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // The flags are ORed: Wi-Fi and mobile both connected give TYPE_WIFI | TYPE_MOBILE,
            // and neither gives 0.
            int nType = 0;
            if (mWifi != null && mWifi.isConnected()) {
                nType |= NetStatuInfo.TYPE_WIFI;
            }

            if (mMobile != null && mMobile.isConnected()) {
                nType |= NetStatuInfo.TYPE_MOBILE;
            }

            mNetStatuInfo.setAvaibleNet(nType);
            EventBus.getDefault().postSticky(mNetStatuInfo);
        }else{
            int nType = 0;
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connMgr.getAllNetworks();

            for(int i=0; i < networks.length; i++){
                NetworkInfo networkInfo = connMgr.getNetworkInfo(networks[i]);
                if(networkInfo == null){
                    continue;
                }
                // Because of the else-if, each network adds at most one flag, and other network
                // types add none.
                if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()){
                    nType |= NetStatuInfo.TYPE_WIFI;
                }else if(networkInfo.getType()==ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()){
                    nType |= NetStatuInfo.TYPE_MOBILE;
                }
            }

            mNetStatuInfo.setAvaibleNet(nType);
            EventBus.getDefault().postSticky(mNetStatuInfo);
        }
    }
}
