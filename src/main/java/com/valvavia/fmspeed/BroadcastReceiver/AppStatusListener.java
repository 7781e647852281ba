/*
 * Turns package install, change and remove broadcasts into AppStatusChange events on the default
 * EventBus, so subscribers need no receiver of their own.
 */
package com.valvavia.fmspeed.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valvavia.fmspeed.EventBusData.AppStatusChange;

import org.greenrobot.eventbus.EventBus;

/**
 * 应用安装、变更、卸载广播：取出 "package:" 后的包名，连同广播动作一起发给 EventBus
 */
public class AppStatusListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For a package: URI the scheme-specific part is the bare package name; a missing URI
        // gives null.
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        // Broadcasts without an action or a package are dropped, so every posted event carries
        // both.
        if (TextUtils.isEmpty(intent.getAction()) || TextUtils.isEmpty(packageName)) {
            return;
        }
        EventBus.getDefault().post(new AppStatusChange(intent.getAction(), packageName));
    }
}
