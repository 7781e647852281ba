/*
 * Holds a network availability code in which zero means no network; any nonzero value, such as
 * TYPE_WIFI or TYPE_MOBILE, counts as available.
 */
package com.valvavia.fmspeed.EventBusData;

public class NetStatuInfo {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE  = 2;
    int mAvaibleNet = 0;
    public NetStatuInfo(int nAvaible) {
        this.mAvaibleNet = nAvaible;
    }

    public void setAvaibleNet(int mAvaibleNet) {
        this.mAvaibleNet = mAvaibleNet;
    }

    public boolean isNetAvaible() {
        return this.mAvaibleNet != 0;
    }
}
