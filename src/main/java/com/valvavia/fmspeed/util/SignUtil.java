/*
 * getPackageSign reads this app's signatures from the package manager and hashes the first one
 * with SHA1. It prints the 20 digest bytes as hex pairs joined by colons.
 */
package com.valvavia.fmspeed.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * 应用签名证书的 SHA1 指纹（形如 "AB:CD:..."），只用于日志；取不到时返回 ""
 */
public class SignUtil {

    public static String getPackageSign(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // The & 0xff stops negative bytes from sign-extending, so -1 prints as FF. A full
                // fingerprint is 20 pairs and 19 colons, 59 chars.
                sb.append(String.format("%02X", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
