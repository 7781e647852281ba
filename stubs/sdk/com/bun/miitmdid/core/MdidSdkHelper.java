// Stand-in for the MSA device-id SDK's entry (com.bun.miitmdid.core.MdidSdkHelper): derives the
// ids from the device's ANDROID_ID (OAID and VAID for the device, AAID for this app) and answers
// through the listener before it returns. Without an ANDROID_ID the device is not supported and
// the ids are empty.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_SUPPORTED = -1;

    /** Returns RESULT_OK, or RESULT_NOT_SUPPORTED when the device has no id; the listener is called either way. */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final boolean supported = !TextUtils.isEmpty(androidId);
        final String oaid = supported ? derive("oaid", androidId) : "";
        final String vaid = supported ? derive("vaid", androidId) : "";
        final String aaid = supported ? derive("aaid:" + context.getPackageName(), androidId) : "";
        if (listener != null) {
            listener.OnSupport(supported, new IdSupplier() {
                @Override
                public String getOAID() {
                    return oaid;
                }

                @Override
                public String getVAID() {
                    return vaid;
                }

                @Override
                public String getAAID() {
                    return aaid;
                }
            });
        }
        return supported ? RESULT_OK : RESULT_NOT_SUPPORTED;
    }

    private static String derive(String scope, String androidId) {
        // Name-based UUIDs of scope and ANDROID_ID, so they stay fixed per device and app; the SDK
        // instead reads the ids from the device maker's identifier service.
        return UUID.nameUUIDFromBytes((scope + ":" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
