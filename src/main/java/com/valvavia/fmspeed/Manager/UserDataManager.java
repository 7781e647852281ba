/*
 * Holds the signed-in user's session in one process-wide instance: identity, login type, display
 * data, subscription end, and a server-clock offset used for time checks. Login and logout both go
 * through setUserInfo, which updates analytics and posts this object as a sticky EventBus event;
 * icon changes post a separate sticky UserIconChange. Some setters also persist to ConfigManager,
 * and logout clears both memory and those stored values. Time checks need setServerNowDate to have
 * recorded a server timestamp and the local time it arrived, because isOutofDate and
 * getUserResetTime measure elapsed time from that local moment.
 */
package com.valvavia.fmspeed.Manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.fmspeed.EventBusData.UserIconChange;
import com.valvavia.fmspeed.LoginActivity;
import com.valvavia.fmspeed.SpeedModal.SpeedX;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserDataManager{

    /**
     * Chosen login method; setUserIcon and getShowName treat QQ and WX differently from PHONE.
     */
    public enum LoginType{
        LOGIN_TYPE_PHONE,
        LOGIN_TYPE_WX,
        LOGIN_TYPE_QQ
    }

    private final String PRODUCT_TYPE = "1";
    /**
     * Default channel id until setChannelID replaces it; getChannelID returns the current value.
     */
    private String CHANNELID = "2050";
    String mPhone = "";
    String mUserId = "";
    String mAuthCode = "";
    private String mUserIconUrl = "";
    String mMac = "";
    String mNickName = "";
    String mUserTicket = "";
    String mAdUrl = "";
    boolean mIsTestUser = false;
    /**
     * Subscription end, compared by isOutofDate against the estimated server time, so it must be
     * in the same millisecond clock as the server timestamps.
     */
    long mUserPeriodEnd = 0;
    long mServerNowDate = 0;
    /**
     * Remaining reset time in milliseconds as of the last server sync, counted down by
     * getUserResetTime unless frozen.
     */
    long mResetTime = 0;
    long mLocalReqDate =0;
    /**
     * Set by setUserInfo on login, or on logout of a user who was logged in; testsetReport reads
     * and clears it.
     */
    boolean mbReport = false;
    boolean mIsFrozen = false;
    private LoginType mLoginType = LoginType.LOGIN_TYPE_PHONE;

    /**
     * Read-and-clear: two flagging calls before one read still yield a single true, and the next
     * read returns false.
     */
    public boolean testsetReport()
    {
        boolean ret = mbReport;
        mbReport = false;
        return ret;
    }
    /**
     * Returns the single instance held by UserInstance, created when that holder class is first
     * loaded.
     */
    public static UserDataManager getIns() {
        return UserInstance.sInstance;
    }

    public LoginType getLoginType(){
        return mLoginType;
    }

    /**
     * Persists the type through ConfigManager as well as keeping it in memory; set it before
     * setUserIcon, which checks it.
     */
    public void setLoginType(LoginType mLoginType) {
        this.mLoginType = mLoginType;
        ConfigManager.getIns().setLoginType(this.mLoginType);
    }

    public void setAdUrl(String url)
    {
        mAdUrl = url;
    }
    public String getAdUrl()
    {
        return mAdUrl;
    }

    public void setUserPeriodEnd(long end)
    {
        mUserPeriodEnd = end;
    }

    public void setUserResetTime(long time, boolean bfrozen)
    {
        mResetTime = time;
        mIsFrozen = bfrozen;
    }

    /**
     * Call this whenever a server time is received, since isOutofDate and getUserResetTime both
     * measure elapsed time from mLocalReqDate.
     */
    public void setServerNowDate(long now)
    {
        mServerNowDate = now;
        mLocalReqDate = System.currentTimeMillis();
    }

    public void setTestUser(boolean istest)
    {
        mIsTestUser = istest;
    }

    public boolean isTestUser()
    {
        return mIsTestUser;
    }

    public boolean isOutofDate()
    {
        // Estimated server time = server time at sync + local time elapsed since. E.g. server
        // 1000, synced at local 5000, local now 8000 gives 4000; with period end 4000 the check
        // fails and the user counts as out of date.
        long nowDate = System.currentTimeMillis() - mLocalReqDate + mServerNowDate;
        if(nowDate < mUserPeriodEnd)
            return false;
        return true;
    }

    public boolean isFrozen()
    {
        return mIsFrozen;
    }

    public long getUserResetTime()
    {
        long curtime = 0;
        // Frozen time does not run down, so the stored value is returned unchanged.
        if(mIsFrozen)
        {
            curtime = mResetTime;
        }
        else
        {
            long now = System.currentTimeMillis();
            // Subtract local time elapsed since the last server sync, clamped at zero. E.g. reset
            // 60000 with 20000 elapsed gives 40000; 70000 elapsed gives 0.
            curtime = now  - mLocalReqDate;
            curtime = mResetTime - curtime;
            if(curtime < 0)
            {
                curtime = 0;
            }
        }
        return curtime;
    }

    public long getUserPeriodEnd()
    {
       return mUserPeriodEnd;
    }

    /**
     * id must not be null. A non-empty id flags a report and logs in to analytics. An empty id
     * (logout) goes to analytics logout and clears the stored access and refresh tokens; the report
     * flag is set there only if a user was logged in. The instance is posted sticky, so later
     * subscribers also get it.
     */
    public void setUserInfo(String phone,String authcode,String id)
    {
        String olduserID = mUserId;
        mPhone = phone;
        mUserId = id;
        mAuthCode = authcode;
        if(!id.isEmpty()){
            mbReport = true;
            ValvaviaDataAPI.sharedInstance().login(mUserId);
        }else{
            if(!TextUtils.isEmpty(olduserID))
                mbReport = true;
            ValvaviaDataAPI.sharedInstance().logout();
            //登出
            ConfigManager.getIns().setAccessToken("");
            ConfigManager.getIns().setWxRefreshToken("");
        }

        EventBus.getDefault().postSticky(this);

    }

    public void setUserIcon(String icon,boolean bForce){
        // The given icon is kept only when forced and the login is QQ or WX; in every other case
        // it is cleared, so phone logins never keep an icon here.
        if(bForce && (mLoginType == LoginType.LOGIN_TYPE_QQ || mLoginType == LoginType.LOGIN_TYPE_WX))
            mUserIconUrl = icon;
        else
            mUserIconUrl = "";
        // Persist, then broadcast sticky so subscribers registered later still receive the current
        // icon.
        ConfigManager.getIns().setUserIcon(mUserIconUrl);
        UserIconChange sevent = new UserIconChange();
        sevent.imgUrl = mUserIconUrl;
        EventBus.getDefault().postSticky(sevent);
    }

    public void setNickName(String name)
    {
        mNickName = name;
        ConfigManager.getIns().setNickName(mNickName);
    }

    /**
     * Holder class: its static field is initialised on first use, which is the first getIns call.
     */
    private static class UserInstance{
        private static UserDataManager sInstance = new UserDataManager();
    }

    public boolean isLogin()
    {

        // Logged in means a non-empty user id, as set by setUserInfo; an empty id is the
        // logged-out state.
        return !(mUserId.isEmpty());
    }

    /**
     * Opens cls when logged in; otherwise opens LoginActivity, and cls is not passed along to it.
     */
    public void checkLoginActivity(Context context,Class<?> cls){
        if(isLogin()){
            Intent intent = new Intent(context,cls);
            context.startActivity(intent);
        }
        else{
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    public String getShowUserId(){
        // Takes the part after the first underscore when there is one. E.g. "ab_123_x" gives "123"
        // and "ab" gives "ab"; "ab_" gives "ab_", since split drops trailing empty strings and
        // leaves one piece.
        String[] split = mUserId.split("_");
        return split.length>=2?split[1]: mUserId;
    }

    public String getUserId()
    {
     return mUserId;
    }
    public String getUserAuthCode(){return  mAuthCode;}
    public String getUserPhone(){return  mPhone;}

    public String getShowName(){
        // Display name priority: nickname for non-phone logins, then phone, then the id using the
        // same underscore rule as getShowUserId.
        if(mLoginType != LoginType.LOGIN_TYPE_PHONE && !TextUtils.isEmpty(mNickName)){
            return mNickName;
        }
        else if(!TextUtils.isEmpty(mPhone)){
            return mPhone;
        }
        else{
            String[] split = mUserId.split("_");
            return split.length>=2?split[1]:mUserId;
        }
    }
    public void setChannelID(String channel)
    {
        CHANNELID = channel;
    }
    public String getChannelID()
    {
        return CHANNELID;
    }

    public void logout()
    {
        try {
            // A running speed-up session is stopped before the user is cleared; any exception is
            // printed and swallowed so logout still completes.
            if(SpeedX.getIns().getSpeedControl().IsSpeeding())
            {
                SpeedX.getIns().getSpeedControl().stopSpeed();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        mIsTestUser = false;
        mUserTicket = "";
        // An empty id takes the logout branch of setUserInfo: analytics logout, token clearing and
        // a sticky post of this instance.
        setUserInfo("","","");
        // Forced with an empty icon, so the stored and posted icon become empty whatever the login
        // type.
        setUserIcon("",true);
        setNickName("");
        ConfigManager config = ConfigManager.getIns();
        config.setUserPhone("");
        config.setUserId("");
        config.setUnionid("");
        config.setOpenid("");
    }

    public String getUserTicket()
    {
        return mUserTicket;
    }
    public void setUserTicket(String ticket)
    {
        // Null is stored as empty, so getUserTicket does not return null.
        mUserTicket = ticket == null?"":ticket;
    }

    public String getMac()
    {
        // The lookup runs only while the cache is empty; a success is cached, while no wlan0 match
        // or an exception leaves it empty so the next call retries.
        if(mMac.isEmpty())
        {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all)
                {
                    // Only the wlan0 interface is read; others are skipped.
                    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                     byte[] macBytes = nif.getHardwareAddress();
                    // A null hardware address returns null here rather than the empty cached
                    // value.
                    if (macBytes == null) {
                        return null;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two upper-case hex digits plus a colon, negative bytes
                        // printing unsigned: {0x0A, (byte)0xFF} builds "0A:FF:" before the
                        // trailing colon is removed.
                        res1.append(String.format("%02X:",b));

                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    mMac = res1.toString();
                    return mMac;
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return mMac;
   }

   public String getProductType()
   {
       return PRODUCT_TYPE;
   }
}
