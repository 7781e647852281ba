/*
 * Limits HTTPS download connections to hosts learned from download URLs. updateDownloadHost
 * records each URL's host in a shared concurrent map. DOWNLOAD_HOST_VERIFY rejects any host not in
 * that map and hands known hosts to the platform's default verifier.
 */
package com.valvavia.fmspeed.Manager;

import android.net.Uri;
import android.text.TextUtils;

import com.valvavia.fmspeed.util.AsyncLogger;

import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostVerifyManager {

    /**
     * Keys are lowercased, trimmed hosts. Values are the full URL the host came from.
     */
    private static ConcurrentHashMap<String, String> mDownloadVerifyHost = new ConcurrentHashMap<>();

    public static final HostnameVerifier DOWNLOAD_HOST_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // A listed host still has to pass the default certificate-name check.
            if (isVerifyDownHost(hostname)) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(hostname, session);
            } else {
                return false;
            }
        }
    };

    private static boolean isVerifyDownHost(String host) {
        if (TextUtils.isEmpty(host)) {
            AsyncLogger.I("VerifyHost False:" + host);
            return false;
        }

        // The lookup lowercases and trims, matching how keys are stored. For example,
        // "CDN.Example.com " matches "cdn.example.com".
        String tmp = host.toLowerCase().trim();
        if (mDownloadVerifyHost.containsKey(tmp)) {
            return true;
        }
        AsyncLogger.I("VerifyHost False:" + tmp);
        return false;
    }


    public static void updateDownloadHost(String sHost) {
        if (TextUtils.isEmpty(sHost)) {
            return;
        }
        try {
            Uri uri = Uri.parse(sHost);
            // A URL with no host part makes getHost return null. The exception is caught and
            // nothing is stored.
            String host = uri.getHost().toLowerCase().trim();
            mDownloadVerifyHost.put(host, sHost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
