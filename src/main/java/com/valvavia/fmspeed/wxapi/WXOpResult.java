/*
 * Single shared holder through which the two reply activities report WeChat payment and login
 * results to observers. The activities write with setOrderStatus and setLoginStatus; observers
 * watch the LiveData getters and, for login, then call getLoginData.
 */
package com.valvavia.fmspeed.wxapi;

import androidx.lifecycle.MutableLiveData;

public class WXOpResult {
    public static int NO_ORDER = 999;
    private MutableLiveData<Integer> order_status = new MutableLiveData<>();

    public static class WxLoginData
    {
        public String code;

        public String state;

    }
    public WxLoginData mLoginData = null;
    private MutableLiveData<Integer> login_status = new MutableLiveData<>();
    public WXOpResult() {

    }

    /**
     * The instance is created on the first getIns call, and class initialisation guarantees that
     * happens once.
     */
    private static class WXOpResultInstance {
        private static WXOpResult sInstance = new WXOpResult();
    }

    public static WXOpResult getIns() {
        return WXOpResultInstance.sInstance;
    }

    public void setOrderStatus(int status) {
        order_status.postValue(status);
    }

    public MutableLiveData<Integer> getOrderStatusLiveData() {
        return order_status;
    }

    public void setLoginStatus(int status, WxLoginData data ) {
        // Stored before posting because postValue delivers later on the main thread, so an
        // observer woken by the status finds the matching data, or null on failure.
        mLoginData = data;
        login_status.postValue(status);
    }

    public WxLoginData getLoginData()
    {
        return mLoginData;
    }

    public MutableLiveData<Integer> getLoginStatusLiveData() {
        return login_status;
    }
}
