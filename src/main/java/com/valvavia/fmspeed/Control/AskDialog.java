/*
 * Confirmation dialog with a title, a message, a positive and an optional negative button, and an
 * optional checkbox. Each setter stores its value in a field and also applies it to the view if
 * the views are already bound. onCreate applies all stored values after binding, so setters work
 * before or after show. A tap on either button runs its listener and then dismisses the dialog.
 * Checkbox changes go to ICheckChanged. The guide flag picks a second layout.
 */
package com.valvavia.fmspeed.Control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.valvavia.fmspeed.R;

public class AskDialog extends Dialog
{
    @BindView(R.id.positive_btn)
    TextView mPositiveBtn;

    @BindView(R.id.negative_btn)
    TextView mNegativeBtn;

    @BindView(R.id.content_text)
    TextView mContentText;

    @BindView(R.id.content_title)
    TextView mContentTitle;

    @BindView(R.id.checkbox_pannel)
    View mCheckboxPannel;

    @BindView(R.id.checkbox_control)
    CheckBox mCheckboxControl;

    @BindView(R.id.content_pannel)
    LinearLayout mContentPannel;

    @BindView(R.id.sep_line)
    View         mSeplineView;

    @BindView(R.id.vsep_line)
    View         mvSeplineView;

    public  interface ICheckChanged
    {
        void onCheckedChanged(boolean isCheck);
    }

    View.OnClickListener mPositiveBtnClickListener;
    View.OnClickListener mNegativeBtnClickListener;
    ICheckChanged        mCheckChangedListener;

    /**
     * A null in these fields means the setter was not used. For text color and gravity the
     * layout's own value is then kept; null button texts display as empty.
     */
    String        mNegativeText;
    String        mPositiveText;
    Integer       mPositiveTextColor;
    CharSequence  mText;
    /**
     * An empty title hides the title view; it starts empty, so the title is hidden by default.
     */
    String        mTextTitle     = "";
    Integer       mTextGravity;
    Integer       mTextColor;

    private boolean mShowCheckBox = false;
    int          mSepLineBackgroundRes = R.color.white_gray;
    boolean      mShowNegativeBtn    = true;
    /**
     * Chooses ask_dialog_guide instead of ask_dialog in onCreate; it can only be set through the
     * constructor.
     */
    boolean      mbGuide             = false;
    /**
     * Horizontal margin in pixels for the content panel; 0 or less leaves the layout's margins.
     */
    int          mContentMarign = 0;

    int          mBackgroundResId = R.drawable.shape_dialog_rounder;

    public AskDialog(Context context)
    {
        super(context, R.style.AskDialog);
    }

    public AskDialog(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    /**
     * The guide flag must be known before onCreate because it picks the layout.
     */
    public AskDialog(Context context, boolean guide)
    {
        super(context, R.style.AskDialog);
        mbGuide = guide;
    }

    protected AskDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (mbGuide)
            setContentView(R.layout.ask_dialog_guide);
        else
            setContentView(R.layout.ask_dialog);

        ButterKnife.bind(this);

        // content_text is bound as optional, so this field can be null in a layout without it, and
        // the message is skipped.
        if (mContentText != null)
        {
            // A null or empty message keeps whatever text the layout has.
            if (!TextUtils.isEmpty(mText))
                mContentText.setText(mText);
            if (mTextColor != null)
                mContentText.setTextColor(mTextColor);
            if (mTextGravity != null)
                mContentText.setGravity(mTextGravity);
        }

        mPositiveBtn.setText(mPositiveText);
        if (mPositiveTextColor != null)
            mPositiveBtn.setTextColor(mPositiveTextColor);
        mNegativeBtn.setText(mNegativeText);

        mContentTitle.setText(mTextTitle);
        // The title view is shown only when the stored title is non-empty.
        mContentTitle.setVisibility(mTextTitle.isEmpty() ? View.GONE : View.VISIBLE);
        mCheckboxPannel.setVisibility(mShowCheckBox ? View.VISIBLE : View.GONE);
        mNegativeBtn.setVisibility(mShowNegativeBtn ? View.VISIBLE : View.GONE);
        // The vertical separator between the buttons follows the negative button's visibility, so
        // a single positive button has no divider.
        mvSeplineView.setVisibility(mShowNegativeBtn ? View.VISIBLE : View.GONE);

        mContentPannel.setBackgroundResource(mBackgroundResId);
        mSeplineView.setBackgroundResource(mSepLineBackgroundRes);
        // Margins are applied here because setBackground may have run before the panel was bound.
        setMarign();
        // A tap anywhere on the panel toggles the box, and the box's change listener then reports
        // the new state.
        mCheckboxPannel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mCheckboxControl.isChecked())
                    mCheckboxControl.setChecked(false);
                else
                    mCheckboxControl.setChecked(true);
            }
        });
    }

    public void setPositiveClickListener(View.OnClickListener listener)
    {
        mPositiveBtnClickListener = listener;
    }

    public void setCheckChangedListener(ICheckChanged listen)
    {
        mCheckChangedListener = listen;
    }

    public void setNegativeClickListener(View.OnClickListener listener)
    {
        mNegativeBtnClickListener = listener;
    }

    public void setMessage(CharSequence text)
    {
        setMessage(text, null, null);
    }

    public void setMessage(CharSequence text, Integer gravity)
    {
        setMessage(text, null, gravity);
    }

    public void setMessage(CharSequence text, Integer color, Integer gravity)
    {
        mText = text;
        mTextColor = color;
        mTextGravity = gravity;

        if (mContentText != null)
        {
            if (!TextUtils.isEmpty(mText))
                mContentText.setText(mText);
            if (mTextColor != null)
                mContentText.setTextColor(mTextColor);
            if (mTextGravity != null)
                mContentText.setGravity(mTextGravity);
        }
    }

    public void setTitle(String title)
    {
        mTextTitle = title;

        if (mContentTitle != null)
        {
            mContentTitle.setText(mTextTitle);
            mContentTitle.setVisibility(mTextTitle.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void showCheckBox(boolean isShow)
    {
        // Does nothing when the value is unchanged.
        if (mShowCheckBox != isShow)
        {
            mShowCheckBox = isShow;
            if (mCheckboxPannel != null)
                mCheckboxPannel.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void setBackground(int res, int marign)
    {
        mBackgroundResId = res;
        mContentMarign   = marign;

        if (mContentPannel != null)
            mContentPannel.setBackgroundResource(mBackgroundResId);

        setMarign();
    }

    private void setMarign()
    {
        // The layout params are cast to FrameLayout.LayoutParams, so content_pannel's parent must
        // be a FrameLayout in both layouts. Example: a margin of 24 sets 24 pixels on the left and
        // right and 0 on the top and bottom.
        if (mContentPannel != null && mContentMarign > 0)
        {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)mContentPannel.getLayoutParams();
            p.setMargins(mContentMarign, 0, mContentMarign, 0);
            mContentPannel.setLayoutParams(p);
        }
    }

    public void setSepLineBackground(int res)
    {
        mSepLineBackgroundRes = res;

        if (mSeplineView != null)
            mSeplineView.setBackgroundResource(res);
    }

    public void setNegativeText(String neg)
    {
        mNegativeText = neg;
        if (mNegativeBtn != null)
            mNegativeBtn.setText(neg);
    }

    public void setPositiveText(String pos)
    {
        setPositiveText(pos, null);
    }

    public void setPositiveText(String pos, Integer textColor)
    {
        mPositiveText = pos;
        mPositiveTextColor = textColor;

        if (mPositiveBtn != null)
        {
            mPositiveBtn.setText(pos);
            if (mPositiveTextColor != null)
                mPositiveBtn.setTextColor(mPositiveTextColor);
        }
    }

    public void showNegativeButton(boolean show)
    {
        mShowNegativeBtn = show;

        // The negative button and the vertical separator are bound together, so checking the
        // button covers both.
        if (mNegativeBtn != null)
        {
            mNegativeBtn.setVisibility(mShowNegativeBtn ? View.VISIBLE : View.GONE);
            mvSeplineView.setVisibility(mShowNegativeBtn ? View.VISIBLE : View.GONE);
        }
    }

    @OnClick({R.id.positive_btn, R.id.negative_btn})
    public void OnClick(View v)
    {
        // Only the matching listener runs, and only if it was set.
        switch (v.getId())
        {
            case R.id.positive_btn:
                if (mPositiveBtnClickListener != null)
                    mPositiveBtnClickListener.onClick(v);
                break;
            case R.id.negative_btn:
                if (mNegativeBtnClickListener != null)
                    mNegativeBtnClickListener.onClick(v);
                break;
        }
        // The dialog closes after any button tap, even when no listener was set.
        dismiss();
    }

    @OnCheckedChanged(R.id.checkbox_control)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (mCheckChangedListener != null)
            mCheckChangedListener.onCheckedChanged(isChecked);
    }
}
