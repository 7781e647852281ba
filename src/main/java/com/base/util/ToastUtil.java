/*
 * Shows short messages through one shared custom-layout Toast, whose view and TextView are
 * inflated by whichever positioned call runs first, using that call's context. The toast's
 * starting gravity and offsets are captured at that moment as defaults. Each later call reuses the
 * same Toast, sets duration and text, then either restores the defaults or applies its own
 * position, so a new message replaces the one showing instead of stacking. Speed notices use a
 * second, separately cached toast with its own layout, and showInfoInThread shows a plain system
 * toast from a background thread.
 */
package com.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.base.R;

public class ToastUtil {
    /**
     * Shared by the five methods using toast; it is set in the same block that creates toast.
     */
    private static TextView tv = null;
    private static Toast toast = null;
    /**
     * Captured once, when the shared toast is created, so a later call can undo a position set by
     * another method.
     */
    private static int defaultGravity = 0;
    private static int defaultYOffset = 0;
    private static int defaultXOffset = 0;

    /**
     * After makeCenterText or the six-argument makeText has moved the shared toast, this call puts
     * it back where a fresh Toast would sit.
     */
    public static void makeText(Context context, String msg, int duration) {
        if (toast == null) {
            toast = new Toast(context);
            defaultGravity = toast.getGravity();
            defaultYOffset = toast.getYOffset();
            defaultXOffset = toast.getXOffset();
            View v = LayoutInflater.from(context).inflate(R.layout.toast_notification, null);
            tv = (TextView) v.findViewById(R.id.toast_message);
            toast.setView(v);
        }
        toast.setDuration(duration);
        tv.setText(msg);
        // Logs the gravity left by the previous call, before it is reset below.
        LogUtil.debug("Toast", " gravity:" + toast.getGravity());
        toast.setGravity(defaultGravity, defaultXOffset, defaultYOffset);
        toast.show();
    }

    /**
     * The given gravity and offsets stay on the shared toast until a default-position call resets
     * them.
     */
    public static void makeText(Context context, String msg, int duration, int gravity,
                                int xOffset, int yOffset) {
        if (toast == null) {
            toast = new Toast(context);
            defaultGravity = toast.getGravity();
            defaultYOffset = toast.getYOffset();
            defaultXOffset = toast.getXOffset();
            View v = LayoutInflater.from(context).inflate(R.layout.toast_notification, null);
            tv = (TextView) v.findViewById(R.id.toast_message);
            toast.setView(v);
        }
        toast.setDuration(duration);
        tv.setText(msg);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    public static void makeCenterText(Context context, String msg, int duration) {
        if (toast == null) {
            toast = new Toast(context);
            defaultGravity = toast.getGravity();
            defaultYOffset = toast.getYOffset();
            defaultXOffset = toast.getXOffset();
            View v = LayoutInflater.from(context).inflate(R.layout.toast_notification, null);
            tv = (TextView) v.findViewById(R.id.toast_message);
            toast.setView(v);
        }
        toast.setDuration(duration);
        tv.setText(msg);

        // Anchored at the bottom and lifted 20 dp; makeMusicPlayModeSwitch uses the same anchor at
        // 230 dp.
        toast.setGravity(Gravity.BOTTOM, 0, ImageUtil.dp2px(20f));
        toast.show();
    }

    public static void makeMusicPlayModeSwitch(Context context, String msg, int duration) {
        if (toast == null) {
            toast = new Toast(context);
            defaultGravity = toast.getGravity();
            defaultYOffset = toast.getYOffset();
            defaultXOffset = toast.getXOffset();
            View v = LayoutInflater.from(context).inflate(R.layout.toast_notification, null);
            tv = (TextView) v.findViewById(R.id.toast_message);
            toast.setView(v);
        }
        toast.setDuration(duration);
        tv.setText(msg);

        toast.setGravity(Gravity.BOTTOM, 0, ImageUtil.dp2px(230f));
        toast.show();
    }

    public static void makeText(Context context, int resId, int duration) {
        if (toast == null) {
            toast = new Toast(context);
            defaultGravity = toast.getGravity();
            defaultYOffset = toast.getYOffset();
            defaultXOffset = toast.getXOffset();
            View v = LayoutInflater.from(context).inflate(R.layout.toast_notification, null);
            tv = (TextView) v.findViewById(R.id.toast_message);
            toast.setView(v);
        }
        toast.setDuration(duration);
        tv.setText(context.getString(resId));
        toast.setGravity(defaultGravity, defaultXOffset, defaultYOffset);
        toast.show();
    }

    // 视频倍速播放
    private static TextView tv_speed_play = null;
    private static Toast toast_speed_play = null;

    /**
     * Exact float equality matches the listed speeds because 0.75, 1.25, 1.5 and 2.0 are exact in
     * binary. Any other speed except 1.0 leaves desc empty, so the reused view keeps its previous
     * text.
     */
    public static void makeCenterTextSpeedPlay(Context context, float speed, int duration) {
        if (toast_speed_play == null) {
            toast_speed_play = new Toast(context);
            View v = LayoutInflater.from(context).inflate(
                    R.layout.toast_notification_speed_play, null);
            tv_speed_play = (TextView) v.findViewById(R.id.toast_message);
            toast_speed_play.setView(v);
        }
        toast_speed_play.setDuration(duration);
        if (speed == 1.0f) {
            tv_speed_play.setText("已恢复正常速度播放");
        } else {
            String desc = "";
            if (speed == 0.75F) {
                desc = "已为你切换<font color='#F2BE58'>0.75倍</font>倍速播放";
            } else if (speed == 1.25F) {
                desc = "已为你切换<font color='#F2BE58'>1.25倍</font>倍速播放";
            } else if (speed == 1.50F) {
                desc = "已为你切换<font color='#F2BE58'>1.5倍</font>倍速播放";
            } else if (speed == 2.0F) {
                desc = "已为你切换<font color='#F2BE58'>2.0倍</font>倍速播放";
            }

            if (!StringUtil.isNull(desc)) {
                tv_speed_play.setText(Html.fromHtml(desc));
            }
        }
        toast_speed_play.setGravity(Gravity.CENTER, 0, 0);
        toast_speed_play.show();
    }

    //线程内显示message
    public static void showInfoInThread(final Context context,final String info){
        // Each call starts a new thread. The Handler must be created after Looper.prepare, so it
        // binds to this thread's looper and can post the quit.
        new Thread(){
            public void run() {
                // Toast needs a Looper on the calling thread. loop() runs until the quit posted
                // here, once the long toast (3.5 s) has been hidden, and then the thread ends.
                Looper.prepare();
                Toast.makeText(context,info,Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Looper.myLooper().quit();
                    }
                }, 4000);
                Looper.loop();
            }
        }.start();
    }
}
