/*
 * Bridges a WebView's JavaScript and native code in both directions. registerJS exposes an
 * instance to the page under the name AndroidJS, and doAsyncData wraps page calls in a JSCmd
 * posted on EventBus. CallJSCmd sends native JSON back to the page through the same JSCmd reply
 * path.
 */
package com.valvavia.fmspeed.AndroidJS;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valvavia.fmspeed.util.SystemUtil;

import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AndroidJS {

    private WebView _webview = null;
    private Activity _activity = null;
    private String _id = "";

    private AndroidJS(WebView webview, Activity activity, String id){
        _activity = activity;
        _webview = webview;
        _id = id;
    }

    @JavascriptInterface
    public void doAsyncData(String s) {
        // Runs on the WebView's bridge thread, not the UI thread, and the id tells subscribers
        // which registered bridge sent the command.
        EventBus.getDefault().post(new JSCmd(_webview, s, _activity, _id));
    }

    public static AndroidJS registerJS(WebView webView, Activity activity, String id){

        if(null!=webView){
            try {
                AndroidJS js = new AndroidJS(webView, activity, id);
                webView.getSettings().setJavaScriptEnabled(true);

                // At system version 17 or below the instance is still returned, but the page
                // cannot reach it.
                if(SystemUtil.getSystemVersionCode()>17){
                    webView.addJavascriptInterface(js, "AndroidJS");
                }

                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
                return js;
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * data must be a JSON object string, or the exception is logged and nothing is sent; the
     * pass-through handler makes the page receive code 0, info ok and this same data.
     */
    public void CallJSCmd(String data){
        try {
            JSONObject js = new JSONObject();
            js.put("origin", new JSONObject());
            js.put("callback", "AndroidJsCallBack");
            js.put("data", new JSONObject(data));

            JSCmd cmd  = new JSCmd(_webview, js.toString(), _activity, _id);
            cmd.HandleData(Schedulers.io(), new JSCmd.IAsyncJSCmdHandler() {
                @Override
                public JSONObject handle(JSONObject data) {

                    return data;
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
            Log.e("kcc", "CallJSCmd Failed:" + ex.getStackTrace());
        }
    }
}
