package com.valvavia.fmspeed.EventBusData;

// 版本信息类
public class VersionInfo {
    public void setmTip(boolean mTip) {
        this.mTip = mTip;
    }

    public void setmLastVersionName(String mLastVersionName) {
        this.mLastVersionName = mLastVersionName;
    }

    public void setmNowVersionName(String mNowVersionName) {
        this.mNowVersionName = mNowVersionName;
    }

    private String mLastVersionName = "1.0.0.1";
    public String getmLastVersionName() {
        return mLastVersionName;
    }

    private String mNowVersionName = "1.0.0.1";
    public String getmNowVersionName(){
        return mNowVersionName;
    }

    private boolean mTip = false;
    /**
     * Returns the value passed as the hint constructor argument or set through setmTip.
     */
    public boolean getmTip() {
        return mTip;
    }

    /**
     * Leaves all defaults in place, so the setters must fill the fields afterward.
     */
    public VersionInfo (){

    }

    public VersionInfo(int code, String nowVersion, String lastApkVersion, boolean hint) {
        mNowVersionName = nowVersion;
        mLastVersionName = lastApkVersion;
        mTip = hint;
    }
}
