/*
 * Holds one shared LiveData with an integer order status, so code posting a payment result and
 * observers reading it meet through the instance from getIns.
 */
package com.valvavia.fmspeed.wxapi;

import androidx.lifecycle.MutableLiveData;

public class WXPayResult {

    public static int NO_ORDER = 999;
    private MutableLiveData<Integer> order_status = new MutableLiveData<>();

    public static WXPayResult getIns() {
        return WXPayResultInstance.sInstance;
    }

    public void setOrderStatus(int number){
        // postValue lets any thread set the status; observers get it later on the main thread, and
        // quick successive posts may deliver only the last.
        order_status.postValue(number);
    }
    public MutableLiveData<Integer> getOrderStatusLiveData() {
        return order_status;
    }

    // Holder class: the shared instance is created lazily on first access
    private static class WXPayResultInstance {
        private static WXPayResult sInstance = new WXPayResult();
    }
}
