/*
 * Starts WeChat payment and login requests; their results arrive later through WXPayEntryActivity
 * and WXEntryActivity into WXOpResult. The constructor creates and registers an IWXAPI with
 * APP_ID, after which pay and login each check the app is installed, build a request and send it.
 * Both return null once the request is handed off and an error message otherwise, so null does not
 * mean payment or login succeeded.
 */
package com.valvavia.fmspeed.wxapi;

import android.content.Context;

import com.valvavia.fmspeed.util.MLog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WxpayModule {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    private final IWXAPI api;


    public WxpayModule(Context context) {
        MLog.i("WxpayModule-createWXAPI------" + APP_ID);
        api = WXAPIFactory.createWXAPI(context, APP_ID);
        api.registerApp(APP_ID);
    }

    public String pay(JSONObject json) {
        if (!isSupported()) {
            return "请安装微信App";
        }

        try {
            PayReq req = new PayReq();
            // Any missing key, or a timestamp that is not an integer, throws and comes back as the
            // exception message from the catch below.
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = "Sign=WXPay";
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getInt("timestamp") + "";
            req.sign = json.getString("sign");
            MLog.i(req.toString());
            return api.sendReq(req) ? null : "调用支付失败";
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }


    public String login(String from) {
        if (!isSupported()) {
            return "请安装微信App";
        }

        try {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // from returns unchanged as the reply's state, which WXEntryActivity stores in
            // WxLoginData.state.
            req.state = from;
            return api.sendReq(req) ? null : "微信登录失败";
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    public boolean isSupported() {
        return api.isWXAppInstalled();
    }
}
