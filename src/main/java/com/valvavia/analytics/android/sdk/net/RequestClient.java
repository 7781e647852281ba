/*
 * Static helper for sending analytics data. buildCommonData wraps one AppCommonBean in the
 * server's JSON envelope and can AES-encrypt the data array. sendData posts a JSON string through
 * the shared HTTPServer as a PostRequest, with the caller's handler attached. getIp picks one of
 * two server URLs according to mCurrentIpType. The URL fields and the type switch are public
 * static and not final, so other code can change them at runtime.
 */
package com.valvavia.analytics.android.sdk.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valvavia.analytics.android.sdk.SALog;
import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.analytics.android.sdk.mode.AppCommonBean;
import com.valvavia.analytics.android.sdk.mode.AppCommonBeanServer;
import com.valvavia.analytics.android.sdk.mode.AppCommonBeanServerEncrypt;
import com.valvavia.analytics.android.sdk.request.HTTPServer;
import com.valvavia.analytics.android.sdk.request.HttpResponseHandler;
import com.valvavia.analytics.android.sdk.request.PostRequest;
import com.valvavia.analytics.android.sdk.request.ValvaviaResponse;
import com.valvavia.analytics.android.sdk.util.AESZeroPadding;

import java.net.URLEncoder;

/**
 * 对net.request的封装
 */
public class RequestClient {
    private static final String TAG = RequestClient.class.getSimpleName();
    public static String SERVER_URL_TEST = "http://10.0.45.141:8888/?opt=put&type=json";
    public static String SERVER_URL_RELEASE = "https://dssps.example/?opt=put&type=json";
    public static final int IP_TYPE_TEST = 0x01101;
    public static final int IP_TYPE_RELEASE = 0x01103;
    /**
     * Read by getIp on every call, so reassigning it switches the target immediately.
     */
    public static int mCurrentIpType = IP_TYPE_RELEASE;

    public static String TABLE_HEAD = "";

    private RequestClient() {
    }

    /**
     * 获取Ip地址
     *
     * @return
     */
    public static String getIp() {
        // Any value other than the two IP_TYPE constants yields an empty string.
        switch (mCurrentIpType) {
            case IP_TYPE_TEST:
                return SERVER_URL_TEST;

            case IP_TYPE_RELEASE:
                return SERVER_URL_RELEASE;

            default:
                return "";
        }
    }

    /**
     * 发送数据
     *
     * @param json
     * @param responseHandler
     */
    public static void sendData(String json, HttpResponseHandler<ValvaviaResponse> responseHandler) {
        // Null or empty input returns without sending, and this method then never calls the
        // handler.
        if (TextUtils.isEmpty(json)) return;
        SALog.i(TAG, "<sendData> data:" + json);
        PostRequest request = new PostRequest(json, responseHandler);
        HTTPServer.getInstance().doRequest(request);
        SALog.e(request.getUrl());
    }

    /**
     * 组装json
     *
     * @param content
     * @param isEncr  是否加密
     * @return
     */
    public static String buildCommonData(AppCommonBean content, boolean isEncr) {
        // A null bean yields null instead of an envelope.
        if (content == null) {
            return null;
        }

        // base item
        AppCommonBeanServer app_common_bean = new AppCommonBeanServer();
        AppCommonBeanServer.ParaItem paraItem = new AppCommonBeanServer.ParaItem();

        paraItem.setMq(ValvaviaDataAPI.sharedInstance().getTable_name_v2_common());
        // The five fields are encoded in place on the caller's bean, so each must be non-null
        // (URLEncoder.encode throws on null), and passing the same bean twice encodes twice: "a b"
        // becomes "a+b" and then "a%2Bb".
        content.getAppBaseBeanV2().setCarrier(URLEncoder.encode(content.getAppBaseBeanV2().getCarrier()));
        content.getAppBaseBeanV2().setCountry(URLEncoder.encode(content.getAppBaseBeanV2().getCountry()));
        content.getAppBaseBeanV2().setProvince(URLEncoder.encode(content.getAppBaseBeanV2().getProvince()));
        content.getAppBaseBeanV2().setCity(URLEncoder.encode(content.getAppBaseBeanV2().getCity()));
        content.getAppBaseBeanV2().setEvent_properties(URLEncoder.encode(content.getAppBaseBeanV2().getEvent_properties()));

        // The envelope always holds one para item carrying one data entry.
        paraItem.getData().add(content.getAppBaseBeanV2());
        app_common_bean.getPara().add(paraItem);
        // 加密处理
        if (isEncr) {
            // The encrypted envelope reuses the same mq, but its data is the Gson JSON of the
            // plain data array, encrypted by AESZeroPadding. The plain envelope built above is not
            // sent in this branch.
            AppCommonBeanServerEncrypt app_encrypt = new AppCommonBeanServerEncrypt();
            AppCommonBeanServerEncrypt.ParaItem paraItemEncrypt = new AppCommonBeanServerEncrypt.ParaItem();
            paraItemEncrypt.setMq(ValvaviaDataAPI.sharedInstance().getTable_name_v2_common());
            // 数组加密
            paraItemEncrypt.setData(AESZeroPadding.ENCRYPT.doFinal(new Gson().toJson(paraItem.getData()), "AES_KEY_16_CHARS"));

            app_encrypt.getPara().add(paraItemEncrypt);

            return new Gson().toJson(app_encrypt);
        } else {
            // Unencrypted path: the envelope is serialized as is, with the URL-encoded fields in
            // readable form.
            return new Gson().toJson(app_common_bean);
        }
    }
}
