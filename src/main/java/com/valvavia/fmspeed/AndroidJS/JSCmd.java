/*
 * Parses a JSON command to or from a WebView page and sends the reply to the page's JavaScript.
 * The constructor extracts the origin, the callback name, and a data object with its type and
 * content. HandleData runs a caller's handler on a chosen scheduler and wraps the result with
 * code, info and the echoed origin. It then passes that string on the main thread to doCallBack,
 * which calls the named callback in the same WebView.
 */
package com.valvavia.fmspeed.AndroidJS;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class JSCmd {

    public static final String TAG_ORIGIN = "origin";
    public static final String TAG_DATA = "data";
    public static final String TAG_CALLBACK = "callback";
    public static final String TAG_DEFAULT_CALLBACK = "AndroidJsCallBack";

    private JSONObject _jsonObject = null;
    private JSONObject _orign = null;
    private JSONObject _content = null;
    private JSONObject _data = null;
    private WebView _webview = null;
    private String _call_back = TAG_DEFAULT_CALLBACK;
    private String _type = "";
    private Activity _activity = null;
    private String _androidJsId = "";

    /**
     * The context fields are set before parsing, so they survive malformed input. A JSONException
     * stops parsing at the failing key and leaves later fields at their defaults; for example, a
     * non-object origin leaves the callback as AndroidJsCallBack and data null.
     */
    JSCmd(WebView webView, String data, Activity activity, String androidJsId){

        try {
            _androidJsId = androidJsId;
            _activity = activity;
            _webview = webView;

            _jsonObject = new JSONObject(data);

            if(null!=_jsonObject) {

                if(_jsonObject.has(TAG_ORIGIN)){
                    _orign = _jsonObject.getJSONObject(TAG_ORIGIN);
                }

                if(_jsonObject.has(TAG_CALLBACK)) {
                    _call_back = _jsonObject.getString(TAG_CALLBACK);
                    // An empty name would give an invalid call expression, so it falls back to the
                    // default.
                    if(TextUtils.isEmpty(_call_back)){
                        _call_back = TAG_DEFAULT_CALLBACK;
                    }
                }

                if(_jsonObject.has(TAG_DATA)){
                    // data must be a JSON object; type and content are optional and stay an empty
                    // string and null when absent.
                    _data = _jsonObject.getJSONObject(TAG_DATA);

                    //取出类型
                    if(_data.has("type")){
                        _type = _data.getString("type");
                    }

                    if(_data.has("content")) {
                        _content = _data.getJSONObject("content");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSelfWebView(WebView webView){

        return _webview.equals(webView);
    }

    public JSONObject getContent(){
        return  _content;
    }

    public Activity getActivity() {
        return _activity;
    }

    public String getAndroidJsId(){
        return _androidJsId;
    }

    public String getType(){
        return  _type;
    }

    private JSONObject getOrign(){
        return _orign;
    }

    private JSONObject getConetent(){
        return _content;
    }

    private String getCallBack(){
        return _call_back;
    }

    /**
     * The callback receives a string to parse, not an object: the JSON text {"code":0} is sent as
     * javascript:AndroidJsCallBack("{\"code\":0}"). It is called only from the main-thread
     * subscriber in HandleData.
     */
    private void doCallBack(String json){
        Log.e("doCallBack","doCallBack Json->" + json);
        try{
            if(null!=_webview)
                // pass the JSON text as a properly escaped JS string literal
                _webview.evaluateJavascript(String.format("javascript:%s(%s)", getCallBack(), JSONObject.quote(json)), null);
            else
                Log.e("kcc", "doCallBack error-> webview is null");
        }catch (Exception ex){

            Log.e("kcc", "doCallBack exception->"+ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * JavaScript异步调用传递数据到原生代码接口
     */
    public interface IAsyncJSCmdHandler{

        JSONObject handle(JSONObject msg);
    }

    /**
     * Each call builds a new one-shot observable. The handler gets the parsed data object, which
     * may be null, and runs on scheduler, while the reply is delivered on the main thread.
     */
    public void HandleData(Scheduler scheduler, final IAsyncJSCmdHandler handler){

        //在这个scheduler线程处理Json数据
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {

                try {
                    JSONObject json = new JSONObject();
                    json.put("code", 0);
                    json.put("info", "ok");
                    // When no origin was parsed the value is null, and org.json's put then leaves
                    // the key out of the reply.
                    json.put("origin", getOrign());

                    JSONObject jscmd = handler.handle(_data);
                    json.put("data",jscmd);
                    // A null handler result emits an empty string, which the subscriber skips, so
                    // the page gets no callback at all.
                    if(null!=jscmd) {
                        e.onNext(json.toString());
                    }else{
                        e.onNext("");
                    }

                }catch (Exception ex){
                    // A handler or JSON failure still answers the page, with code -1, the
                    // exception message and an empty data object.
                    JSONObject json = new JSONObject();
                    json.put("code", -1);
                    json.put("info", "exception:" + ex.getMessage());
                    json.put("origin", getOrign());
                    json.put("data", new JSONObject());

                    e.onNext(json.toString());
                    Log.e("kcc", "JSCmd HandleData exception->"+ex.getStackTrace());
                }
            }
        }).subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String data) throws Exception {
                        if(!TextUtils.isEmpty(data)){
                            doCallBack(data);
                        }
                    }
        });
    }
}
