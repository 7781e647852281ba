/*
 * Tab button that inflates an icon, label, highlight bar and dot into itself. It switches the icon
 * background and text color between a normal and a selected look. init reads the XML attributes
 * into fields, and the setters later reuse those stored resources and colors, so the checked state
 * can be flipped at runtime without reading attributes again. The highlight shows only while the
 * button is checked and show-light is on. The single-argument constructor skips init and leaves
 * the child views null.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvavia.fmspeed.R;
import com.valvavia.fmspeed.util.Utils;

public class TabButton extends RelativeLayout {
    private Context mContext;
    private ImageView mImgView = null;
    private ImageView mImgDot = null;
    private TextView mTextView = null;
    private View mLightView = null;
    private int mBtn_text_color = 0xffffffff;
    private int mBtn_select_text_color = 0xffffffff;
    /**
     * Both image fields default to the same drawable, so without btn_select_img the icon does not
     * change when checked.
     */
    private int mBtn_nor_img = R.drawable.game_nor;
    private int mBtn_select_img = R.drawable.game_nor;
  private boolean mChecked = false;
  private boolean mShowLight = true;
  private boolean mShowDot = false;
  private int mImgSize = 0;
  private int mTextSize = 0;

    public TabButton(Context context) {
        super(context);
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public TabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    public TabButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs);
    }

    void init(Context context,AttributeSet attributes)
    {
        mContext = context;
        View rootview = View.inflate(context,R.layout.tab_item,this);
        TypedArray typedArray = mContext.obtainStyledAttributes(attributes, R.styleable.TabButton);


        // Missing attributes fall back to these defaults: white text in both states, unchecked,
        // highlight enabled and dot hidden. Zero sizes mean keep the sizes set by the layout.
        mBtn_nor_img = typedArray.getResourceId(R.styleable.TabButton_btn_nor_img,R.drawable.game_nor);
        mBtn_select_img = typedArray.getResourceId(R.styleable.TabButton_btn_select_img,R.drawable.game_nor);
        String mText = typedArray.getString(R.styleable.TabButton_btn_text);
        mBtn_text_color = typedArray.getColor(R.styleable.TabButton_btn_text_color,0xffffffff);
        mBtn_select_text_color = typedArray.getColor(R.styleable.TabButton_btn_select_text_color,0xffffffff);
        mChecked = typedArray.getBoolean(R.styleable.TabButton_btn_checked,false);
        mShowLight = typedArray.getBoolean(R.styleable.TabButton_btn_show_light,true);
        mShowDot = typedArray.getBoolean(R.styleable.TabButton_btn_show_dot,false);
        mImgSize = typedArray.getInt(R.styleable.TabButton_btn_img_size,0);
        mTextSize = typedArray.getInt(R.styleable.TabButton_btn_text_size,0);
        typedArray.recycle();

        mImgView = rootview.findViewById(R.id.tabitem_btn_img);
        mImgDot = rootview.findViewById(R.id.dot_img);
        mLightView = rootview.findViewById(R.id.light);
        mTextView = rootview.findViewById(R.id.tabitem_btn_text);
        // The icon is applied as the background, not the image source, and setCheck swaps it with
        // the same call.
        mImgView.setBackgroundResource(mChecked?mBtn_select_img:mBtn_nor_img);
        mTextView.setTextColor(mChecked?mBtn_select_text_color:mBtn_text_color);
        mTextView.setText(mText);
        mLightView.setVisibility(mChecked&&mShowLight?VISIBLE:INVISIBLE);
        mImgDot.setVisibility(mShowDot?VISIBLE:INVISIBLE);
        // Size is given in dp and converted with Utils.dp2px. Width and height are set to the same
        // value, so 24 gives a 24 dp square icon.
        if (mImgSize != 0)
        {
            ViewGroup.LayoutParams layoutParams = mImgView.getLayoutParams();
            layoutParams.width = Utils.dp2px(context,mImgSize);
            layoutParams.height = Utils.dp2px(context,mImgSize);
            mImgView.setLayoutParams(layoutParams);
        }
        if (mTextSize != 0)
        {
            // setTextSize with a plain number is interpreted in scaled pixels (sp).
            mTextView.setTextSize(mTextSize);
        }
    }

    /**
     * Icon and color are reapplied only when the state actually changes. The highlight is
     * refreshed on every call so it stays consistent with mChecked.
     */
    public void setCheck(boolean bChecd)
   {
       if (mTextView != null && mImgView != null)
       {
           if (mChecked != bChecd)
           {
               mChecked = bChecd;
               mImgView.setBackgroundResource(mChecked?mBtn_select_img:mBtn_nor_img);
               mTextView.setTextColor(mChecked?mBtn_select_text_color:mBtn_text_color);
           }
       }
       if (mLightView != null)
       {
           mLightView.setVisibility(mChecked&&mShowLight?VISIBLE:INVISIBLE);
       }
   }

   public void setImgSize(int size)
   {
       mImgSize = size;
       // A size of zero is stored but leaves the current icon size as it is.
       if (mImgSize != 0)
       {
           if (mImgView != null)
           {
               ViewGroup.LayoutParams layoutParams = mImgView.getLayoutParams();
               layoutParams.width = Utils.dp2px(mContext,mImgSize);
               layoutParams.height = Utils.dp2px(mContext,mImgSize);
               mImgView.setLayoutParams(layoutParams);
           }

       }
   }

  public String getText()
   {
        if (mTextView != null)
        {
            return mTextView.getText().toString();
        }
        // Returns an empty string rather than null when the views were never inflated.
        return "";
   }

   public void setTextSize(int size)
   {
       mTextSize = size;
       // As with the image size, zero is stored but does not change the current text size.
       if (mTextSize != 0)
       {
           if (mTextView != null)
           {
               mTextView.setTextSize(mTextSize);
           }
       }
   }

   public void setShowDot(boolean blShow)
   {
       mShowDot = blShow;
       // Requires init to have run, since mImgDot is used here without a null check.
       mImgDot.setVisibility(mShowDot?VISIBLE:INVISIBLE);

   }
}
