/*
 * Title bar view that inflates a title label and a back area into itself, styles them from XML
 * attributes and handles back presses. The title gravity attribute is parsed from tokens joined by
 * a bar. The back area either calls a listener set through setBackOnClick or finishes the hosting
 * Activity. The listener is read on each click, so setBackOnClick can be called at any time after
 * construction.
 */
package com.valvavia.fmspeed.Control;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvavia.fmspeed.R;

//自定义控件，在布局文件里面使用完全类名使用这个控件，然后设置想要设置的属性
public class TitleBar extends RelativeLayout {
    private TextView mTextView = null; //定义了标题
    private Context mContext;
    private View mBackControl = null;//返回区域
    private Button mBackBtn = null;// 返回按钮
    private OnClickListener mOnBackClickListener  = null;


    /**
     * Only stores the context and inflates nothing, so setTitle does nothing and no back handler
     * is attached.
     */
    public TitleBar(Context context) {
        super(context);
        mContext = context;
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context,attrs);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context,attrs);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init(context,attrs);
    }

    void init(final Context context, AttributeSet attrs)
    {
        View rootview = View.inflate(context,R.layout.title,this);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);

        mTextView = rootview.findViewById(R.id.title_control);
        mBackControl = rootview.findViewById(R.id.back_control);
        mBackBtn = rootview.findViewById(R.id.back_btn);

        // A missing title leaves the label empty. Color defaults to opaque white and the back icon
        // to buttons_back.
        String szTitle = attributes.getString(R.styleable.TitleBar_title_text);
        String szGravity = attributes.getString(R.styleable.TitleBar_title_gravity);
        int color = attributes.getColor(R.styleable.TitleBar_title_color, 0xffffffff);
        int imgback = attributes.getResourceId(R.styleable.TitleBar_title_back_img, R.drawable.buttons_back);
        attributes.recycle();


        mTextView.setText(szTitle);
        mTextView.setTextColor(color);
        mBackBtn.setBackgroundResource(imgback);

        //解析标题文字的对齐方式
        int gravity = 0;
        if (!TextUtils.isEmpty(szGravity))
        {

            // The bar is escaped because split takes a regular expression, in which a bare bar
            // means alternation. For example, "left|center_vertical" yields Gravity.LEFT |
            // Gravity.CENTER_VERTICAL. Unknown tokens, including ones with spaces around them, are
            // ignored, so a value with no known token leaves gravity at 0.
            String[] listGravity = szGravity.split("\\|");
            for (int i = 0;i<listGravity.length;i++)
            {
                if (listGravity[i].equals("center")) {
                    gravity = gravity | Gravity.CENTER;

                }else if (listGravity[i].equals("left")){
                    gravity = gravity | Gravity.LEFT;
                }else if (listGravity[i].equals("right")){
                    gravity = gravity | Gravity.RIGHT;
                }else if (listGravity[i].equals("top")){
                    gravity = gravity | Gravity.TOP;
                }else if (listGravity[i].equals("bottom")){
                    gravity = gravity | Gravity.BOTTOM;
                }else if (listGravity[i].equals("center_horizontal")){
                    gravity = gravity | Gravity.CENTER_HORIZONTAL;
                }else if (listGravity[i].equals("center_vertical")){
                    gravity = gravity | Gravity.CENTER_VERTICAL;
                }

            }
        }else {
            // With no gravity attribute, the text is left-aligned and vertically centred.
            gravity = Gravity.LEFT| Gravity.CENTER_VERTICAL;
        }
        mTextView.setGravity(gravity);
        mBackControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The try block covers the cast to Activity, which throws when the view was
                // inflated with a context that is not an Activity. In that case the exception is
                // printed and the click does nothing.
                try {
                    // A listener set through setBackOnClick replaces the default, so the Activity
                    // is not finished in that case.
                    if (mOnBackClickListener != null)
                    {
                        mOnBackClickListener.onClick(v);
                    }else {
                       ((Activity)mContext).finish();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });//去弹出对应的点击监听
    }

    public void setBackOnClick(OnClickListener clickListener)
    {
        mOnBackClickListener = clickListener;
    }
    public void setTitle(String szTitle)
    {
        // Guards the single-argument constructor case, in which the label was never inflated.
        if (mTextView != null)
        {
            mTextView.setText(szTitle);
        }
    }
}
