/*
 * A LinearLayout that inflates a single text label. Its initial text comes from the label_text XML
 * attribute, and setText can change it later. Only the constructors that take an AttributeSet run
 * init. With the single-argument constructor no label is inflated, and setText does nothing.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavia.fmspeed.R;

public class LabelView extends LinearLayout {

    private TextView mTextView;
    private Context mContext;

    public LabelView(Context context) {
        super(context);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context, attrs);
    }

    void init(Context ctx, AttributeSet attrs)
    {
        mContext = ctx;
        View view = View.inflate(ctx, R.layout.label_view, this);
        // Reads this view's custom attributes from XML. The TypedArray must be recycled after use.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.LabelView);
        // It is null when not set, which leaves the label empty.
        String text = a.getString(R.styleable.LabelView_label_text);
        // The string was already copied out, so recycling here does not affect the text.
        a.recycle();

        mTextView = view.findViewById(R.id.label_item);
        mTextView.setText(text);
    }

    public void setText(String strText)
    {
        // mTextView is null when the single-argument constructor was used, and the call is then
        // ignored.
        if(mTextView != null)
        {
            mTextView.setText(strText);
        }
    }
}
