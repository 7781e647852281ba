/*
 * Builds click, search and speed-up analytics events as JSON objects and sends them through the
 * analytics SDK. Every public method catches its own exceptions and logs them through MLog, so a
 * failed report never reaches the caller. The specific report methods fill a JSON object with a
 * click_tag and their fields, pass it to reportData, and then echo it to logcat under TAG.
 */
package com.valvavia.fmspeed.Manager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.fmspeed.Adapter.ProductListAdapter;
import com.valvavia.fmspeed.util.MLog;

import org.json.JSONObject;

public class ReportManager {
    final static String TAG = "report_data";
    /**
     * A null name falls back to "speedupStart". The JSON object goes to the SDK unchanged.
     */
    public static void customizeReport(String sName, JSONObject jsonObject){
        try {
            if(sName==null){
                sName = "speedupStart";
            }

            ValvaviaDataAPI.sharedInstance().customizeReport(sName, jsonObject);
        }catch (Exception e){
            MLog.e("数据上报异常"+e.getMessage());
        }
    }

    /**
     * name is passed both as the event name and as the label. The JSON is sent as a string, so a
     * null jsonObject throws here and is only logged.
     */
    public static void reportData(Activity act, View view, String name, String cateGory, JSONObject jsonObject){
        try {
            ValvaviaDataAPI.sharedInstance().onEvent(act, view, name, cateGory, name, jsonObject.toString());
        }catch (Exception e){
            MLog.e("数据上报异常"+e.getMessage());
        }
    }

    public static void reportSearchData(Activity act, View view, String key){
        // Empty keywords are not reported.
        if (TextUtils.isEmpty(key)){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("click_tag","game_search");
            jsonObject.put("key",key);
            // The timestamp is taken on the device when the report is built.
            jsonObject.put("time", System.currentTimeMillis());
            reportData(act, view , "game_search","search", jsonObject);
            Log.i(TAG,jsonObject.toString());
        }catch (Exception e){
            MLog.e("用户搜索数据上报异常"+e.getMessage());
        }
    }


    /**
     * The user id is read from UserDataManager at report time. The activity and view are null
     * because this event is not tied to a screen.
     */
    public static void reportSpeedupClick(int game_id, long start_time,long end_time,String start_error){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("click_tag","speedupclick");
            jsonObject.put("uid", UserDataManager.getIns().getUserId());
            jsonObject.put("gameid",game_id);
            jsonObject.put("start_time", start_time);
            jsonObject.put("end_time", end_time);
            jsonObject.put("start_error", start_error);
            reportData(null, null , "speedupclick","log", jsonObject);
            Log.i(TAG,jsonObject.toString());
        }catch (Exception e){
            MLog.e("用户加速数据上报异常"+e.getMessage());
        }
    }

    /**
     * label is the text chosen by the caller, such as GameOPManager's per-status labels.
     */
    public static void reportGameClick(Activity act, View view, String label, long gameid, String game_name){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("click_tag","gameclick");
            jsonObject.put("click_label",label);
            jsonObject.put("game_id",gameid);
            jsonObject.put("game_name",game_name);
            reportData(act, view, "gameclick","click", jsonObject);
            Log.i(TAG,jsonObject.toString());
        }catch (Exception e){
            MLog.e("gameclick数据上报异常"+e.getMessage());
        }
    }

    public static void reportAppClick(Activity act, View view, String label){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("click_tag","appclick");
            jsonObject.put("click_label",label);
            reportData(act, view, "appclick","click", jsonObject);
            Log.i(TAG,jsonObject.toString());
        }catch (Exception e){
            MLog.e("appclick数据上报异常"+e.getMessage());
        }
    }

    /**
     * item must be non-null. Otherwise the first field read throws, and the exception is caught
     * and logged like an SDK failure.
     */
    public static void reportGoodsClick(Activity act, View view, ProductListAdapter.ProductItem item){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("click_tag","goodsclick");
            jsonObject.put("click_label",item.productName);
            jsonObject.put("id",item.id);
            jsonObject.put("bizId",item.bizId);
            // isLimit is sent as the string "1" or "0", not as a JSON boolean.
            jsonObject.put("isLimit",item.isLimit?"1":"0");
            jsonObject.put("zsMinute",item.zsMinute);
            jsonObject.put("produceHour",item.produceHour);
            jsonObject.put("productName",item.productName);
            jsonObject.put("priceInfo",item.priceInfo);
            jsonObject.put("invalidTime",item.invalidTime);
            reportData(act, view, "goodsclick","click", jsonObject);
            Log.i(TAG,jsonObject.toString());
        }catch (Exception e){
            MLog.e("appclick数据上报异常"+e.getMessage());
        }
    }
}
