/*
 * Receives the reply the WeChat app sends back after a login request and passes its outcome to the
 * shared WXOpResult holder. The IWXAPI built in onCreate hands the launching intent, and any later
 * one from onNewIntent, to handleIntent, which calls onResp. onResp posts the error code with
 * login data or null, then finishes the activity in both cases.
 */
package com.valvavia.fmspeed.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvavia.fmspeed.util.MLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    private IWXAPI api;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MLog.i("WXEntryActivity============" + WxpayModule.APP_ID);
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, WxpayModule.APP_ID);

        api.registerApp(WxpayModule.APP_ID);

        api.handleIntent(getIntent(), this);

    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest reply, since a running instance gets it
        // here instead of being recreated.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        MLog.i( "onLoginFinish, errCode = " + baseResp.toString());

        WXOpResult.WxLoginData data = new WXOpResult.WxLoginData();
        if(baseResp.errCode == BaseResp.ErrCode.ERR_OK)
        {
            // The cast assumes a successful reply here is a login reply; its code and state are
            // what observers later read through getLoginData.
            SendAuth.Resp resp = (SendAuth.Resp)baseResp;
            data.code = resp.code;
            data.state = resp.state;

            WXOpResult.getIns().setLoginStatus(baseResp.errCode, data);
            finish();

        }
        else
        {
            WXOpResult.getIns().setLoginStatus(baseResp.errCode, null);
            finish();
        }

    }

}
