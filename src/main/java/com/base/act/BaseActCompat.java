/*
 * Base activity that subclasses build on. onCreate forces portrait, registers the activity with
 * BaseApplication and creates a Handler that dispatches to this activity. It then calls initial
 * and addEvent, in that order. On resume and after an activity result, the handler becomes the
 * application's current handler, so application-wide messages reach this activity; onStop clears
 * its queued messages. onDestroy drops the wait dialog and unregisters the activity. The class
 * also supplies the slide transitions, a 500 ms double-tap guard and one loading dialog.
 */
package com.base.act;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.base.R;
import com.base.application.BaseApplication;
import com.base.util.LogUtil;

public abstract class BaseActCompat extends AppCompatActivity implements
        Handler.Callback, View.OnClickListener {
    private static final String TAG = "BaseActCompat";
    /**
     * Static, so one timestamp is shared by every activity and the 500 ms window applies across
     * the whole app.
     */
    private static long lLastPressedTime = 0;
    protected BaseApplication mApplication;
    protected Handler mHandler;

    public  static void toNextAnim(Activity act)
    {
        act.overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
    }
    public  static void toPreviousAnim(Activity act)
    {
        act.overridePendingTransition(R.anim.finish_activity_enter,R.anim.finish_activity_exit);
    }


    /**
     * 初始化view/控件
     */
    protected abstract void initial(Bundle savedInstanceState);

    /**
     * 添加view/控件 的监听事件
     */
    protected abstract void addEvent();

    public Handler getHandler() {
        return mHandler;
    }
    /*设置dialog--start*/
    private BhuLoadingDialog mWaitDialog;
    /*returns false if called again within 500ms of the last accepted click*/
    public static boolean isCouldClick() {
        // The timestamp only moves on accepted taps: taps at 0, 300 and 600 ms give true, false,
        // true, because 600 - 0 is not below 500.
        long currentTime = System.currentTimeMillis();
        if(currentTime - lLastPressedTime  <500) {
            LogUtil.debug(TAG, "<isCouldClick> enter. time interval is less than 500ms");
            LogUtil.debug(TAG,"<isCouldClick> currentTime:"+currentTime+" lLastPressedTime:"+lLastPressedTime);
            return false;
        }
        lLastPressedTime = System.currentTimeMillis();
        LogUtil.debug(TAG,"<isCouldClick> return true, lLastPressedTime:"+lLastPressedTime );
        return  true;
    }
    @Override
    public void onBackPressed() {
        LogUtil.trace(TAG, "<File: BaseActCompat  Func: onBackPressed> start.");
        super.onBackPressed();
        overridePendingTransition(R.anim.finish_activity_enter,R.anim.finish_activity_exit);
        LogUtil.trace(TAG, "<File: BaseActCompat  Func: onBackPressed> end.");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mApplication = BaseApplication.getInstance();
        // The Handler runs on this thread's Looper and calls back into this activity's
        // handleMessage.
        mHandler = new Handler(this);
        // The activity is registered before initial runs, so it is already in the application's
        // list while subclasses set up their views.
        mApplication.addAct(this);
        initial(savedInstanceState);
        addEvent();

    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away, so its window is not left
        // attached.
        hiddenWaitDialog();
        super.onDestroy();
        mHandler = null;
        if (mApplication != null) {
            mApplication.RemoveAct(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAppCurHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setAppCurHandler();
    }

    private void setAppCurHandler() {
        // onDestroy nulls mHandler, so a fresh one is made if this runs again.
        if (this.mHandler == null) {
            this.mHandler = new Handler(this);
        }
        mApplication.setCurrHandler(this.mHandler);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear all messages from handler
        mHandler.removeCallbacksAndMessages(null);
    }

    protected void toPreviousAnim() {
        this.overridePendingTransition(R.anim.finish_activity_enter,R.anim.finish_activity_exit);
    }
    public void toNextAnim() {
        this.overridePendingTransition(R.anim.start_activity_enter,R.anim.start_activity_exit);
    }
    protected void showWaitDialog() {
        // Only one dialog exists at a time; a call while one is showing does nothing, including
        // its cancelable argument.
        if (mWaitDialog == null) {
            mWaitDialog = new BhuLoadingDialog(this, BhuLoadingDialog.STATE_NONE,false);
            mWaitDialog.show();
        }
    }
    protected void showWaitDialog(boolean cancelAble) {
        if (mWaitDialog == null) {
            mWaitDialog = new BhuLoadingDialog(this, BhuLoadingDialog.STATE_NONE,cancelAble);
            mWaitDialog.show();
        }
    }
    protected void hiddenWaitDialog() {
        if (null != mWaitDialog) {
            mWaitDialog.dismiss();
            // Cleared so the next showWaitDialog builds a new dialog.
            mWaitDialog = null;
        }
    }
    /*设置dialog--end*/
}
