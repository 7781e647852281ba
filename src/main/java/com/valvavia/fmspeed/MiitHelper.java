/*
 * Asks MdidSdkHelper for device advertising identifiers and passes them on. getDeviceIds starts
 * the SDK with this object as its listener and only logs the returned code. The ids arrive in
 * OnSupport, which gives the OAID to ValvaviaDataAPI and sends a text summary to the
 * AppIdsUpdater.
 */
package com.valvavia.fmspeed;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;

public class MiitHelper implements IIdentifierListener {

    private AppIdsUpdater _listener;

    public MiitHelper(AppIdsUpdater updater) {
        _listener = updater;
    }

    public void getDeviceIds(Context cxt) {
        System.currentTimeMillis();
        int errCode = CallFromReflect(cxt);
        System.currentTimeMillis();
        Log.d(getClass().getSimpleName(), "return value: " + String.valueOf(errCode));
    }

    private int CallFromReflect(Context cxt) {
        return MdidSdkHelper.InitSdk(cxt, true, this);
    }


    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // A null supplier ends the call before analytics or the listener are touched, so no
        // summary is sent.
        if (_supplier == null) {
            return;
        }
        String oaid = _supplier.getOAID();
        ValvaviaDataAPI.sharedInstance().setOAID(oaid);

        String vaid = _supplier.getVAID();
        String aaid = _supplier.getAAID();
        // The summary has four newline-terminated lines: the support flag, OAID, VAID and AAID.
        // Any missing id is written as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("support: ").append(isSupport ? "true" : "false").append("\n");
        builder.append("OAID: ").append(oaid).append("\n");
        builder.append("VAID: ").append(vaid).append("\n");
        builder.append("AAID: ").append(aaid).append("\n");
        String idstext = builder.toString();

        if (_listener != null) {
            _listener.OnIdsAvalid(idstext);
        }
    }

    public interface AppIdsUpdater {
        void OnIdsAvalid(String ids);
    }
}
