/*
 * Holds app-wide configuration as a lazily created singleton. A channel string is parsed at
 * startup and an app code is read from package metadata. User and settings values are each kept
 * under their own key in the private "app" SharedPreferences file and written synchronously. The
 * parsed channel also sets UserDataManager's channel ID, decides whether speed info is reported,
 * and picks which toast a non-downloadable game shows. Static helpers build the guide dialog,
 * whose checkbox writes back the show-guide flag, and the outer-tip dialog for a game looked up in
 * GameDataManager.
 */
package com.valvavia.fmspeed.Manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Control.OuterTipDialog;
import com.valvavia.fmspeed.RocketApp;
import com.valvavia.fmspeed.WebActivity;
import com.valvavia.fmspeed.util.AsyncLogger;
import com.wuliang.lib.RomUtils;

public class ConfigManager {

    /**
     * Holder idiom: sInstance is created only when getIns first touches this nested class, so
     * RocketApp.getAppContext() must already return a usable context at that moment.
     */
    private static class ConfigManagerInstance
    {
        private static ConfigManager sInstance = new ConfigManager(RocketApp.getAppContext());
    }

    public static ConfigManager getIns()
    {
        return ConfigManagerInstance.sInstance;
    }
    public boolean isPortalApp(){
        // mChannel starts as an empty string and only parseChannelInfo changes it, so this returns
        // false until that call has run.
        return mChannel.equals("portal");
    }
    //测试环境或者Portal下的channelid=2300下才报速
    public boolean isReportSpeedInfo(){
        // Compares the whole string, not just the prefix: the default "portal_2050" gives false
        // here unless debug mode is on.
        return DomainConfig.isDebug || mFullChannel.equals("portal_2300");
    }

    ConfigManager(Context cx)
    {
        mCtx = cx;
        // Every getter and setter below reads or writes this one preferences file, so each key
        // name must stay unique within it.
        mSharedPreferences = mCtx.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public String getAppChannel(){
        return mChannel;
    }
    public String getAppFullChannel(){
        return mFullChannel;
    }

    String  mAppCode = "" ;
    String  mChannel = "";
    String  mFullChannel = "portal_2050" ;
    /**
     * Stores the argument as the full channel, then splits on "_". For example, "portal_2300"
     * gives channel "portal" and ID "2300". "xyz" has no underscore and falls back to channel
     * "portal" and ID "2050". "_2300" gives an empty channel with ID "2300". Whatever ID is chosen
     * is pushed into UserDataManager.
     */
    public void    parseChannelInfo(String channelinfo){
        mFullChannel = channelinfo;
        try{
            String[] splits = channelinfo.split("_") ;
            mChannel = splits[0];
            if(splits.length >= 2){
                UserDataManager.getIns().setChannelID(splits[1]);
            }else{
                mChannel = "portal";
                UserDataManager.getIns().setChannelID("2050");
            }
        }catch (Exception e){
            e.printStackTrace();
            mChannel = "portal";
            UserDataManager.getIns().setChannelID("2050");
        }
        AsyncLogger.Logging("kcc" , "App channel:"+mChannel+",channelid:"+UserDataManager.getIns().getChannelID());
    }

    public String getAppCode()
    {
        // A non-empty code is cached. If the metadata lacks "VALVAVIA_KEY", mAppCode can stay null or
        // empty and the lookup is retried on the next call.
        if ( !TextUtils.isEmpty(mAppCode) )
        {
            return mAppCode ;
        }

        try {
            // GET_META_DATA is required here; without that flag the metaData bundle is not filled
            // in.
            ApplicationInfo info = mCtx.getPackageManager().getApplicationInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                mAppCode = info.metaData.getString("VALVAVIA_KEY") ;
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace() ;
            // Only a missing package takes this fixed code; a lookup that finds no key leaves
            // mAppCode as returned by getString.
            mAppCode = "130001" ;
        }
        return mAppCode ;
    }

    Context             mCtx ;
    SharedPreferences   mSharedPreferences ;
    /*
     * 用户持久数据
     */
    public String getUserId()
    {
        return mSharedPreferences.getString("user_id", "");
    }

    public void setUserId(String value)
    {
        // commit() writes to disk synchronously on the calling thread, so this and every setter
        // below blocks until the write finishes.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("user_id", value);
        editor.commit();
    }

    /**
     * The count of history entries is stored separately from the entries themselves; nothing here
     * deletes entries whose index is at or beyond the stored size.
     */
    public void setHistoryKeySize(int size){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("historykey_size", size);
        editor.commit();
    }
    public int getHistoryKeySize(int defaultSize){
        return mSharedPreferences.getInt("historykey_size", defaultSize);
    }

    public void setHistoryKey(int index,String data){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Index 3 becomes key "historykey3"; the same format must be used on read and write so
        // entries line up.
        String key = String.format("historykey%d", index);
        editor.putString(key, data);
        editor.commit();
    }
    public String getHistoryKey(int index){
        String key = String.format("historykey%d", index);
        return mSharedPreferences.getString(key, "");
    }

    public String getUserPhone()
    {
        return mSharedPreferences.getString("user_phone", "");
    }

    public void setUserPhone(String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("user_phone", value);
        editor.commit();
    }


    public String getAccessToken()
    {
        return mSharedPreferences.getString("access_token", "");
    }
    public void setAccessToken(String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("access_token", value);
        editor.commit();
    }

    public String getOpenid()
    {
        return mSharedPreferences.getString("openid", "");
    }
    public void setOpenid(String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("openid", value);
        editor.commit();
    }

    public String getNickName()
    {
        return mSharedPreferences.getString("nick_name", "");
    }

    public void setNickName(String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("nick_name", value);
        editor.commit();
    }

    public UserDataManager.LoginType getLoginType()
    {
        // A stored 1 maps to LOGIN_TYPE_WX and 2 to LOGIN_TYPE_QQ. A 0, a missing key or any other
        // value maps to LOGIN_TYPE_PHONE.
        Integer value =  mSharedPreferences.getInt("login_type", 0);
        if ( value == 1 )
        {
            return UserDataManager.LoginType.LOGIN_TYPE_WX ;
        }
        else if ( value == 2 )
        {
            return UserDataManager.LoginType.LOGIN_TYPE_QQ ;
        }
        return UserDataManager.LoginType.LOGIN_TYPE_PHONE ;
    }

    public void setLoginType(UserDataManager.LoginType type )
    {
        // Any type other than LOGIN_TYPE_WX or LOGIN_TYPE_QQ is stored as 0, which getLoginType
        // reads back as LOGIN_TYPE_PHONE.
        Integer value = type == UserDataManager.LoginType.LOGIN_TYPE_WX ? 1 : 0;
        if ( type == UserDataManager.LoginType.LOGIN_TYPE_QQ )
        {
            value = 2 ;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("login_type", value);
        editor.commit();
    }

    /**
     * Repeats setLoginType's encoding without touching storage; the two must change together if a
     * login type is added.
     */
    public int loginTypeToInt( UserDataManager.LoginType type )
    {
        Integer value = type == UserDataManager.LoginType.LOGIN_TYPE_WX ? 1 : 0;
        if ( type == UserDataManager.LoginType.LOGIN_TYPE_QQ )
        {
            value = 2 ;
        }
        return value ;
    }

    public String getUnionid()
    {
        return mSharedPreferences.getString("unionid", "");
    }
    public void setUnionid(String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("unionid", value);
        editor.commit();
    }

    public String getWxRefreshToken()
    {
        return mSharedPreferences.getString("wx_refresh_token", "");
    }

    public void setWxRefreshToken(String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("wx_refresh_token", value);
        editor.commit();
    }

    public String getUserIcon()
    {
        return mSharedPreferences.getString("user_icon", "");
    }

    public void setUserIcon(String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("user_icon", value);
        editor.commit();
    }

    public String getUserAuthCode()
    {
        return mSharedPreferences.getString("user_authcode", "");
    }

    public void setUserAuthCode(String value)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("user_authcode", value);
        editor.commit();
    }

    /**
     *  持久的设置项
     */
    public boolean isCheckVersion()
    {
        // Defaults to true, so version checks are on until explicitly turned off.
        return mSharedPreferences.getBoolean("check_version", true);
    }

    public void setCheckVersion( boolean check )
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("check_version", check);
        editor.commit();
    }

    public boolean isAgreePrivalityPolicy()
    {
        // Defaults to false, and the only writer in this class sets it to true; nothing here
        // clears it.
        return mSharedPreferences.getBoolean("privality_policy", false);
    }

    public void updateAgreePrivalityPolicy()
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("privality_policy", true);
        editor.commit();
    }

    public boolean isAutonRunGame()
    {
        return mSharedPreferences.getBoolean("auto_run", false);
    }

    public void setAutonRunGame( boolean autorun )
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("auto_run", autorun);
        editor.commit();
    }

    public boolean isPersonStyle()
    {
        return mSharedPreferences.getBoolean("person_style", false);
    }

    public void setPersonStyle( boolean personstyle )
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("person_style", personstyle);
        editor.commit();
    }

    public boolean isMsgPush()
    {
        return mSharedPreferences.getBoolean("msg_push", false);
    }

    public void setMsgPush( boolean msgpush )
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("msg_push", msgpush);
        editor.commit();
    }

    public boolean isShowGuide(){
        // Defaults to true. The guide dialog's checkbox stores the opposite of its checked state
        // here.
        return mSharedPreferences.getBoolean("show_guide", true);
    }
    public void setShowGuide(boolean showGuide){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("show_guide", showGuide);
        editor.commit();
    }
    public boolean isAutoInstall(){
        // Returns a fixed true without consulting preferences.
        return true;
    }

    public String getDeviceId()
    {
        return mSharedPreferences.getString("device_id", "");
    }
    public void setDeviceId(String deviceId)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("device_id", deviceId);
        editor.commit();
    }
    public boolean isFirstStart(){
        // Returns a fixed false without reading the "first_start" key that setFirstStart writes.
        return false;
    }
    public void setFirstStart(boolean firstStart){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("first_start", firstStart);
        editor.commit();
    }

    /**
     * When non-null, replaces the built-in guide message in showGuidDialog; it must be set before
     * the dialog is built to take effect.
     */
    public static String mGuidText = null;
    public static void showGuidDialog(Context context){
        showGuidDialog(context, true, null);
    }
    public static void showGuidDialog(Context context, View.OnClickListener cancle){
        showGuidDialog(context, true, cancle);
    }
    /**
     * The positive button opens WebActivity on a guide page. The negative button runs the caller's
     * listener, which the one- and two-argument overloads may pass as null.
     */
    public static void showGuidDialog(Context context, boolean showCheck, View.OnClickListener cancle){
        final AskDialog askDialog = new AskDialog(context, true);
        askDialog.setCanceledOnTouchOutside(false);
        askDialog.setTitle("温馨提示");
        askDialog.setPositiveText("查看指引");
        askDialog.setNegativeText("确定");
        askDialog.showCheckBox(showCheck);
        if(mGuidText == null){
            askDialog.setMessage("为防止加速中断，请按以下操作。在后台【设置】【应用】【应用启动管理】，找到风喵加速器，设置允许后台活动、确保手机内存充足。");
        }else{
            askDialog.setMessage(mGuidText);
        }
        askDialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(askDialog.getContext(), WebActivity.class);
                // Passes the ROM name so the page can match the device. The current time in
                // milliseconds makes every URL distinct.
                intent.putExtra("url", String.format("https://fx.speedapp.example/mobile/guide/index.html?rom=%s&timespan=%d", RomUtils.getRomInfo().getName(), System.currentTimeMillis()));
                askDialog.getContext().startActivity(intent);
            }
        });
        askDialog.setCheckChangedListener(new AskDialog.ICheckChanged() {
            @Override
            public void onCheckedChanged(boolean checked) {
                // Checking the box means "don't show again", so the stored flag is the inverse of
                // the checkbox state.
                ConfigManager.getIns().setShowGuide(!checked);
            }
        });

        askDialog.setNegativeClickListener(cancle);

        askDialog.show();
    }

    /**
     * Has three outcomes. An unknown game ID shows a toast. A game without download support resets
     * isForceUpdate from isForceUpdateOrigin and shows a toast chosen by channel. A downloadable
     * game either shows OuterTipDialog when isOut is set, or calls listener directly.
     */
    public static void showOuterTipDlg(Context ctx, int gameID,  View.OnClickListener listener) {
        final GameDataManager.GameItem gameItem = GameDataManager.getIns().getByGameID(gameID, false);

        if (gameItem == null){
            Toast.makeText(ctx, "该游戏不存在", Toast.LENGTH_SHORT).show();
        }
        else {
            if(!gameItem.isSupportDownload)
            {
                // Portal builds are told the game can't be downloaded yet; other channels are told
                // to install it first.
                if(ConfigManager.getIns().isPortalApp()){
                    gameItem.isForceUpdate = gameItem.isForceUpdateOrigin;
                    Toast.makeText(ctx, "该游戏暂不支持下载", Toast.LENGTH_SHORT).show();
                }else {
                    gameItem.isForceUpdate = gameItem.isForceUpdateOrigin;
                    Toast.makeText(ctx, "请先安装该游戏", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                if(gameItem.isOut)
                {
                    final OuterTipDialog outerTipDialog = new OuterTipDialog(ctx);
                    outerTipDialog.setCanceledOnTouchOutside(true);
                    outerTipDialog.setOnClickListener(listener);
                    outerTipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the tip restores the force-update flag to its original
                            // value, as the non-download branch does; clicks go only to listener.
                            gameItem.isForceUpdate = gameItem.isForceUpdateOrigin;
                        }
                    });
                    outerTipDialog.setGameItem(gameItem);
                    outerTipDialog.show();
                }
                else{
                    if(listener != null)
                        listener.onClick(null);
                }

            }
        }
    }
}
