/*
 * Receives the reply the WeChat app returns after a payment request and publishes its error code
 * through WXOpResult as the order status. The IWXAPI built in onCreate routes the launching
 * intent, and any later one from onNewIntent, to onResp. Only replies of the pay command type are
 * published; every reply, whatever its type or code, ends with the activity finishing.
 */
package com.valvavia.fmspeed.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvavia.fmspeed.util.MLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MLog.i("WXPayEntryActivity============" + WxpayModule.APP_ID);
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, WxpayModule.APP_ID);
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
        MLog.i( "onPayFinish, errCode = " + baseResp.toString());

        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Observers of getOrderStatusLiveData get the SDK error code unchanged, so mapping
            // codes to outcomes is left to them.
            WXOpResult.getIns().setOrderStatus(baseResp.errCode);
            if(baseResp.errCode == 0)
            {
                finish();
            }
            else if(baseResp.errCode == -2)
            {
                finish();
            }
            else
            {
                finish();
            }
        }
        else{
            finish();
        }
    }

}
