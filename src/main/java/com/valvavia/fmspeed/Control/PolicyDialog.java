/*
 * A privacy-policy consent dialog. Its text carries two clickable spans that each open WebActivity
 * at a document URL, and its agree and disagree buttons both dismiss the dialog and report the
 * choice through IPolicyResult. Only agreeing also records consent in ConfigManager. onCreate
 * starts a once-per-second countdown on the agree button through msg_handler. After five ticks the
 * handler shows the plain agree label and enables the button.
 */
package com.valvavia.fmspeed.Control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.R;
import com.valvavia.fmspeed.WebActivity;

public class PolicyDialog extends Dialog {

    public interface IPolicyResult {
        void onPolicyResult(boolean isAgree);
    }

    /**
     * The handler reacts only to this message code; it ignores any other message code.
     */
    private static final int MSG_SEC_TIMER = 0x1101;

    @BindView(R.id.content)
    TextView mTextViewContent;
    @BindView(R.id.agree)
    Button mBtnAgree;
    @BindView(R.id.disagree)
    Button mBtnDisAgree;

    /**
     * The public constructor sets this. The protected one leaves it null, which is why both button
     * handlers check it before calling.
     */
    IPolicyResult mIPolicyResult;

    private int mTimerWait = 5;

    public PolicyDialog(Context context, IPolicyResult result) {
        super(context, R.style.AskDialog);
        mIPolicyResult = result;
    }

    protected PolicyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.policy_dialog);
        // The countdown restarts from 5 each time onCreate runs, and the agree button label starts
        // at "同意(5s)".
        mTimerWait = 5;

        // Binding must follow setContentView, so that the ids exist in the window's decor view.
        ButterKnife.bind(this);

        String tips;
        tips = "我们将通过《软件许可使用协议》和《隐私政策》帮助您了解我们收集、使用、存储和共享个人信息的情况，以及您享受的相关权利。";

        SpannableStringBuilder spanString = new SpannableStringBuilder(tips);
        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                String url = "https://fx.vendor.example/mobile/mobile.html?timespan=%d";
                // The current time in milliseconds fills the timespan parameter, so each tap opens
                // a different URL.
                url = String.format(url, System.currentTimeMillis());
                intent.putExtra("url", url);
                PolicyDialog.this.getContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#da9500"));
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan accountSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                String url = "https://fx.vendor.example/mobile?timespan=%d";
                url = String.format(url, System.currentTimeMillis());
                intent.putExtra("url", url);
                PolicyDialog.this.getContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#da9500"));
                ds.setUnderlineText(false);
            }
        };

        // These are character offsets with an exclusive end. The first link covers characters 5 to
        // 14, which is 10 characters, and the second covers 16 to 21, which is 6 characters. The
        // single character at offset 15 between them stays unlinked. If the tips text changes,
        // both pairs must change with it.
        int start = 5;
        int end = 15;
        int flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        spanString.setSpan(agreementSpan, start, end, flag);
        start = 16;
        end = 22;
        spanString.setSpan(accountSpan, start, end, flag);

        // Without LinkMovementMethod, taps never reach the ClickableSpans, so neither document
        // would open.
        mTextViewContent.setMovementMethod(LinkMovementMethod.getInstance());
        mTextViewContent.setText(spanString);

        mBtnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PolicyDialog.this.dismiss();
                // Consent is recorded before the callback runs, so the callback can rely on the
                // stored agreement.
                ConfigManager.getIns().updateAgreePrivalityPolicy();
                if (mIPolicyResult != null)
                    mIPolicyResult.onPolicyResult(true);
            }
        });
        mBtnAgree.setText(String.format("同意(%ds)", mTimerWait));
        mBtnDisAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PolicyDialog.this.dismiss();
                if (mIPolicyResult != null)
                    mIPolicyResult.onPolicyResult(false);
            }
        });
        // The first tick comes one second after onCreate. Each tick that leaves the count above
        // zero schedules the next one. Traced: 5 becomes 4, 3, 2, 1 and then 0, so the fifth tick,
        // about five seconds in, enables the button.
        msg_handler.sendEmptyMessageDelayed(MSG_SEC_TIMER, 1000);
    }

    // counts down once per second and enables the agree button when the wait is over
    private Handler msg_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_SEC_TIMER) {
                --mTimerWait;
                if (mTimerWait > 0) {
                    mBtnAgree.setText(String.format("同意(%ds)", mTimerWait));
                    msg_handler.sendEmptyMessageDelayed(MSG_SEC_TIMER, 1000);
                } else {
                    mBtnAgree.setText("同意");
                    mBtnAgree.setEnabled(true);
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
}
