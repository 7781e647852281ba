/*
 * Shows a bottom dialog tip that closes itself after a fixed delay. The constructor builds one
 * BottomDialog that all later calls reuse. Each setMsg closes any tip still showing, stops the
 * pending timer, shows the new text and starts a fresh timer. clear does the same teardown without
 * showing anything.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;

import com.valvavia.fmspeed.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

// 定时消失的简单提示
public class BottomTipMsg {

    BottomDialog mTipDialog;
    long mDelayMillsecounds = 0;
    Disposable mDisposable;
    Context mCtx;

    public BottomTipMsg(Context ctx, long millsecounds)
    {
        mCtx = ctx;
        mTipDialog = new BottomDialog(mCtx, R.style.AskDialog);
        mTipDialog.setCanceledOnTouchOutside(true);
        mTipDialog.setCancelable(true);

        mDelayMillsecounds = millsecounds;
    }

    public void setMsg(String strTip)
    {
        if(mTipDialog != null && mTipDialog.isShowing())
        {
            mTipDialog.dismiss();
        }

        // Dispose the earlier timer so it cannot close this new message before its own full delay
        // has passed.
        if(mDisposable != null && !mDisposable.isDisposed())
        {
            mDisposable.dispose();
        }

        mTipDialog.setMessage(strTip);
        mTipDialog.show();

        // The timer waits on an io thread, and observeOn delivers the tick on the main thread,
        // where the dialog may be dismissed.
        mDisposable = Observable.timer(mDelayMillsecounds, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if(mTipDialog.isShowing())
                {
                    mTipDialog.dismiss();
                }
            }
        });
    }

    public void setCanceledOnTouchOutside(boolean bCancelTouchOutside)
    {
        mTipDialog.setCanceledOnTouchOutside(bCancelTouchOutside);
    }


    /**
     * Closes the tip now and cancels its timer, so nothing stays on screen or is scheduled after
     * the owner goes away.
     */
    public void clear() {
        if(mTipDialog.isShowing())
        {
            mTipDialog.dismiss();
        }
        if(mDisposable != null && !mDisposable.isDisposed())
        {
            mDisposable.dispose();
        }
    }
}
