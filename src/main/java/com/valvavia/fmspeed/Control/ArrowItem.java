/*
 * Settings-style row that inflates arrow_item and sets up an icon, two labels, an optional on/off
 * checkbox and an arrow from XML attributes. setArrowItemClick chooses a click route from
 * item_show_onoff as read in init. When the switch is shown, each checked change is reported.
 * Otherwise taps on the whole row are reported with the checkbox's current state, at most once per
 * second. The single-argument constructor skips init, which leaves the child view fields null.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvavia.fmspeed.R;

public class ArrowItem extends RelativeLayout
{
    private   ImageView mItemIcon    = null;
    private   TextView  mItemText    = null;
    private   TextView  mItemText2   = null;
    private   CheckBox  mOnOff       = null;
    private   Button    mArrowIcon   = null;
    /**
     * Set in init from item_show_onoff; it decides which listener setArrowItemClick installs.
     */
    private   boolean   mOnOffVShow  = false;
    /**
     * Time of the last accepted row tap in milliseconds; starting at 0 lets the first tap through.
     */
    private   long      mLastClick   = 0;

    public    IArrowItemClick mArrowItemClick;

    public interface IArrowItemClick
    {
        void OnItemClick(View view, boolean checkOnOff);
    }

    public ArrowItem(Context context)
    {
        super(context);
    }

    public ArrowItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ArrowItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ArrowItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs)
    {
        View arrowItem = inflate(context, R.layout.arrow_item, this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArrowItem);

        mItemIcon   = arrowItem.findViewById(R.id.item_icon);
        mItemText   = arrowItem.findViewById(R.id.item_text);
        mItemText2  = arrowItem.findViewById(R.id.item_text2);
        mOnOff      = arrowItem.findViewById(R.id.item_icon_onoff);
        mArrowIcon  = arrowItem.findViewById(R.id.item_icon_arrow);

        // Defaults when an attribute is absent: the icon is shown with the setting drawable,
        // labels are white, the switch is hidden and off, and the arrow is shown.
        boolean     isShowIcon      = typedArray.getBoolean(R.styleable.ArrowItem_item_show_icon, true);
        int         imageResId      = typedArray.getResourceId(R.styleable.ArrowItem_item_img, R.drawable.setting);
        // The icon drawable is set as the view background, not as its image source.
        mItemIcon.setBackgroundResource(imageResId);
        mItemIcon.setVisibility(isShowIcon ? View.VISIBLE : View.GONE);

        mItemText.setText(typedArray.getString(R.styleable.ArrowItem_item_label));
        mItemText.setTextColor(typedArray.getColor(R.styleable.ArrowItem_item_label_color, Color.WHITE));

        mItemText2.setText(typedArray.getString(R.styleable.ArrowItem_item_label2));
        mItemText2.setTextColor(typedArray.getColor(R.styleable.ArrowItem_item_label2_color, Color.WHITE));

        mOnOffVShow     = typedArray.getBoolean(R.styleable.ArrowItem_item_show_onoff, false);
        boolean isOn    = typedArray.getBoolean(R.styleable.ArrowItem_item_on, false);

        mOnOff.setVisibility(mOnOffVShow ? View.VISIBLE : View.GONE);
        mOnOff.setChecked(isOn);

        boolean isShowArrow = typedArray.getBoolean(R.styleable.ArrowItem_item_show_arrow, true);
        typedArray.recycle();
        // A hidden arrow is INVISIBLE rather than GONE, so it still takes up its space; the icon
        // and switch use GONE and collapse.
        mArrowIcon.setVisibility(isShowArrow ? View.VISIBLE : View.INVISIBLE);
    }

    public void setArrowItemClick(IArrowItemClick iArrowItemClick)
    {
        mArrowItemClick = iArrowItemClick;

         // The route is chosen once, when this is called, from the value init stored.
         if (mOnOffVShow)
            mOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if (mArrowItemClick != null)
                        mArrowItemClick.OnItemClick(ArrowItem.this, isChecked);
                }
            });
        else
            setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    long current = System.currentTimeMillis();
                    // Example: if the last accepted tap was at 10000 and a tap comes at 10800, the
                    // gap of 800 is not over 1000, so it is dropped and mLastClick stays. A tap at
                    // 11200 passes. A clock that went backwards fails the first test.
                    if (current > mLastClick && current - mLastClick > 1000)
                    {
                        // The reported flag is the checkbox state even when the checkbox is
                        // hidden.
                        mArrowItemClick.OnItemClick(ArrowItem.this, mOnOff.isChecked());
                        mLastClick = current;
                    }
                }
            });
    }

    public void setItemText2(String text)
    {
        // The null check covers rows whose constructor skipped init.
        if (mItemText2 != null)
            mItemText2.setText(text);
    }

    public void setItemText2(String text, int color)
    {
        if (mItemText2 != null)
        {
            mItemText2.setText(text);
            mItemText2.setTextColor(color);
        }
    }

    public String getText0()
    {
        // Gives an empty string when the label view was never set up.
        String text = "";
        if (mItemText != null)
            text = mItemText.getText().toString();

        return text;
    }

    public void setCheckOnOff(boolean isCheck)
    {
        // CompoundButton fires its change listener when the state actually changes, so in switch
        // mode this call also reaches the callback.
        mOnOff.setChecked(isCheck);
    }
}
