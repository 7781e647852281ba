/*
 * Each method works alone on the total seconds; getMins drops whole hours first, so it stays in 0
 * to 59.
 */
package com.valvavia.fmspeed.util;

/**
 * 把秒数拆成 时:分:秒，例如 3725 秒得到 1、2、5
 */
public class TimeUtils {

    public static long getHours(long sec) {
        return sec / 3600;
    }

    public static long getMins(long sec) {
        return (sec % 3600) / 60;
    }

    public static long getSeconds(long sec) {
        return sec % 60;
    }
}
