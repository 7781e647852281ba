// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService): only the members the app
// calls. It keeps what it is told; nothing is collected or sent.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    private static boolean authorized;
    private static String appChannel;
    private static boolean started;

    /** Whether the user has agreed to statistics; until then start() collects nothing. */
    public static void setAuthorizedState(Context context, boolean authorizedState) {
        authorized = authorizedState;
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannel) {
        // saveChannel is ignored; the SDK saves the channel for later launches when it is true.
        appChannel = channel;
    }

    /** Starts the session, only once statistics are authorised. */
    public static void start(Context context) {
        started = started || authorized;
    }

    /** Back to the state before any call (for a test that starts the app afresh). */
    public static void reset() {
        authorized = false;
        appChannel = null;
        started = false;
    }

    public static boolean isAuthorized() {
        return authorized;
    }

    public static String getAppChannel() {
        return appChannel;
    }

    public static boolean isStarted() {
        return started;
    }
}
