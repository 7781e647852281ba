/*
 * A loading dialog with a title and a one-shot timeout. The timeout runs on a main-looper Handler,
 * so the runnable and the listener call always run on the UI thread, whatever thread show is
 * called from. The title is kept in a field, so it can be set before onCreate inflates the view
 * and is applied then.
 */
package com.valvavia.fmspeed.Control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.valvavia.fmspeed.R;

/**
 * 带说明文字的加载框。每次 show 都重新计时，超过 LOADING_TIMEOUT 仍在显示就关闭自己并回调
 * onLoadingTimeout；dismiss 取消计时。listener 可以为 null。
 */
public class LoadingDialog extends Dialog {

    public interface ILoadingTimeoutListener {
        void onLoadingTimeout();
    }

    /**
     * 超时时间：要够选线（逐个 ping 节点）加获取线路、以及等待支付结果，取 60 秒
     */
    private static final long LOADING_TIMEOUT = 60 * 1000;

    /**
     * Never null: the constructor and setTitle both map null to an empty string.
     */
    private String mTitle = "";
    /**
     * Null until onCreate, which first runs on the first show; setTitle before that only updates
     * mTitle.
     */
    private TextView mTitleView = null;
    private ILoadingTimeoutListener mListener = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against a dialog that is no longer showing, for example one hidden with
            // hide(), which does not go through dismiss and so leaves the timer armed.
            if (isShowing()) {
                // dismiss also removes this runnable, which does no harm because it is already
                // running.
                dismiss();
                if (mListener != null) {
                    mListener.onLoadingTimeout();
                }
            }
        }
    };

    public LoadingDialog(Context context) {
        this(context, "", null);
    }

    public LoadingDialog(Context context, String title, ILoadingTimeoutListener listener) {
        super(context, R.style.loading_dialog);
        mTitle = title == null ? "" : title;
        mListener = listener;
        // Only outside touches are blocked; the back key can still cancel, and cancel ends in
        // dismiss, which clears the timer.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        mTitleView = findViewById(R.id.loading_title);
        mTitleView.setText(mTitle);
    }

    public void setTitle(String title) {
        mTitle = title == null ? "" : title;
        if (mTitleView != null) {
            mTitleView.setText(mTitle);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setLoadingTitle(String title) {
        setTitle(title);
    }

    @Override
    public void show() {
        super.show();
        // Removing first makes a repeated show restart the window instead of stacking timers: a
        // second show at 50 s moves the timeout from 60 s to 110 s.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, LOADING_TIMEOUT);
    }

    @Override
    public void dismiss() {
        // The timer is cancelled before dismissing, so a pending timeout cannot fire for a dialog
        // that was closed on purpose.
        mHandler.removeCallbacks(mTimeoutRunnable);
        super.dismiss();
    }
}
