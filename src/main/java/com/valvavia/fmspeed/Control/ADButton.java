/*
 * Compound view that inflates the ad_button layout into itself and shows a label read from the
 * ad_text XML attribute. Each constructor that takes attributes runs init, which inflates the
 * layout, reads the attribute, recycles the TypedArray and then sets the text.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavia.fmspeed.R;

public class ADButton extends LinearLayout
{
    private TextView mTextView;
    private Context  mContext;

    /**
     * This constructor skips init, so no layout is inflated and mTextView stays null.
     */
    public ADButton(Context context)
    {
        super(context);
    }

    public ADButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ADButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ADButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs)
    {
        mContext = context;

        // Passing this as the root attaches the layout to this view, so the returned view is this
        // and findViewById searches the inflated children.
        View contentView = View.inflate(context, R.layout.ad_button, this);

        // An unset attribute gives null, which leaves the label empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ADButton);
        String text = typedArray.getString(R.styleable.ADButton_ad_text);
        // The string is read before recycle, because a recycled TypedArray must not be used again.
        typedArray.recycle();

        mTextView = contentView.findViewById(R.id.ad_item);
        mTextView.setText(text);
    }
}
