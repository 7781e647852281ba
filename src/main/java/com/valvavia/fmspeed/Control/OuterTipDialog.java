/*
 * A notice dialog shown before a download. Its text carries a clickable report link that leads to
 * SuggestActivity, and when a game item has been set it also shows that item's process name,
 * version and icon. Callers must call setGameItem and setOnClickListener before the first show,
 * because onCreate reads mGameItem only once when it builds the views. The download button
 * dismisses the dialog and then forwards the click to the caller's listener. ButterKnife fills the
 * @BindView fields from the content view.
 */
package com.valvavia.fmspeed.Control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.R;
import com.valvavia.fmspeed.SuggestActivity;

public class OuterTipDialog extends Dialog {

    @BindView(R.id.content)
    TextView mTextViewContent;
    @BindView(R.id.download)
    Button mDownloadBtn;
    @BindView(R.id.game_img)
    ImageView mGameImage;
    @BindView(R.id.game_package_name)
    TextView mGamePackageName;
    @BindView(R.id.game_version)
    TextView mGameVersion;

    /**
     * This listener is optional; the download button checks it for null before calling it.
     */
    View.OnClickListener mOnClickListener = null;
    /**
     * This field is read only in onCreate, so setting it after the dialog has first been shown
     * does not update the displayed name, version or image.
     */
    GameDataManager.GameItem mGameItem;

    public OuterTipDialog(Context context) {
        // Uses the AskDialog theme. The protected constructor below uses the default dialog theme
        // instead.
        super(context, R.style.AskDialog);
    }

    protected OuterTipDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.outer_tip_dialog);
        // This call must come after setContentView, because the binding searches the window's
        // decor view, and that view holds the ids only once the content is set.
        ButterKnife.bind(this);

        String tips;
        tips = "该内容由第三方平台提供，风喵加速器基于非盈利目的向玩家共享，请玩家朋友合法使用。若该文件触犯了您的合法权益或者违反当地法规请点击举报，我们将及时协助您处理。";

        SpannableStringBuilder spanString = new SpannableStringBuilder(tips);
        ClickableSpan statementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UserDataManager.getIns().checkLoginActivity(getContext(), SuggestActivity.class);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#da9500"));
                ds.setUnderlineText(true);
            }
        };

        // These are character offsets into tips with an exclusive end, so the link covers 66 - 62
        // = 4 characters. If the text changes, these offsets must move with it, or the link will
        // cover the wrong characters or setSpan will throw when they fall past the end.
        int start = 62;
        int end = 66;
        int flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        spanString.setSpan(statementSpan, start, end, flag);
        // Without LinkMovementMethod, the TextView does not pass touches to ClickableSpan, so the
        // report link would not respond to taps.
        mTextViewContent.setMovementMethod(LinkMovementMethod.getInstance());
        mTextViewContent.setText(spanString);

        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the listener sees the
                // dialog already closing. It still runs even when no listener is set.
                OuterTipDialog.this.dismiss();
                if (null != mOnClickListener) {
                    mOnClickListener.onClick(v);
                }
            }
        });
        if (mGameItem != null) {
            mGamePackageName.setText("文件名: " + mGameItem.processName);
            mGameVersion.setText("版本号: " + mGameItem.ver);
            // The image comes from img_url and is drawn with 30-pixel rounded corners. The
            // launcher icon is shown while loading and also stands in if the load fails.
            RequestBuilder<Drawable> requestBuilder = Glide.with(getContext()).load(mGameItem.img_url);
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30))
                    .placeholder(R.mipmap.ic_launcher_round)
                    .error(R.mipmap.ic_launcher_round);
            requestBuilder.apply(options).into(mGameImage);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setGameItem(GameDataManager.GameItem item) {
        mGameItem = item;
    }
}
