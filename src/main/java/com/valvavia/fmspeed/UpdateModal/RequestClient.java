/*
 * Builds the package-info endpoint from the configured speed domain and sends an asynchronous GET
 * to it through OkHttpUtils, handing the response to the caller's callback.
 */
package com.valvavia.fmspeed.UpdateModal;

import android.util.Log;

import com.valvavia.fmspeed.Manager.DomainConfig;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

public class RequestClient {

    public static String getUrl() {
        return DomainConfig.getSpeedDomain() + "/openapi/speedup/mg/getPackage";
    }

    //检查更新
    public static void checkVersion(Callback callback) {

        String url = getUrl();
        Log.i("kcc", "update:" + url);

        OkHttpUtils.get().url(url).build().execute(callback);
    }

}
