/*
 * Connects the Android service binding to SpeedControl. On connect it pulls the VpnModule out of
 * the binder and hands it over; on disconnect it reports a stop if a session was running, then
 * calls OnVpnProcessDestroy.
 */
package com.valvavia.fmspeed.SpeedModal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valvavia.fmspeed.util.AsyncLogger;

public class VpnBindConnection implements ServiceConnection {
    private SpeedControl speedModule;

    VpnBindConnection(SpeedControl cp) {
        speedModule = cp;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (speedModule != null) {
            // Only an active session gets the stop notice before teardown.
            if (speedModule.IsSpeeding()) {
                speedModule.onVpnStateChange(4, 4,"加速已停止");
            }
            speedModule.OnVpnProcessDestroy();
        }
        AsyncLogger.I("VpnModule Disconnected");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (speedModule != null) {
            // The cast assumes the bound service returns a VpnModuleBinder.
            VpnModule vpnMoudle = ((VpnModule.VpnModuleBinder) binder).getVpnMoudle();
            speedModule.OnVpnProcessCreated(vpnMoudle);
        }
        AsyncLogger.I("Vpn Service Connected");
    }
}
