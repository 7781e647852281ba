/*
 * A RelativeLayout that inflates the net_error layout into itself and exposes setters for the
 * error message, the refresh button's click listener and the error panel's visibility. init looks
 * up the three child views once, and each setter only forwards to its view. Because every setter
 * null-checks its view first, calls on an instance whose views were never found do nothing instead
 * of throwing.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvavia.fmspeed.R;

public class NetErrorPage extends RelativeLayout {
    private View mBtnRefresh = null;
    private TextView mTextErrorInfo = null;
    private View mErrorPannel = null;
    private Context mContext = null;

    /**
     * This constructor does not call init, so no layout is inflated and all three view fields stay
     * null. As a result, every setter on an instance built this way is a no-op.
     */
    public NetErrorPage(Context context) {
        super(context);
        mContext = context;
    }

    public NetErrorPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context, attrs);
    }

    public NetErrorPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context, attrs);
    }

    public NetErrorPage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init(context, attrs);
    }

    void init(Context context, AttributeSet set) {
        // Passing this as the root attaches the inflated layout as children of this view and
        // returns this view. The findViewById lookups that follow therefore search the freshly
        // inflated children.
        View root_view = View.inflate(context, R.layout.net_error, NetErrorPage.this);
        mBtnRefresh = root_view.findViewById(R.id.refresh_btn_control);
        mTextErrorInfo = root_view.findViewById(R.id.error_info);
        mErrorPannel = root_view.findViewById(R.id.error_pannel);
    }

    public void setErrorText(String error){
        if(mTextErrorInfo != null){
            mTextErrorInfo.setText(error);
        }
    }

    public void setBtnRefreshClickListener(OnClickListener onClick){
        if(mBtnRefresh != null){
            mBtnRefresh.setOnClickListener(onClick);
        }
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE. Only the error panel
     * changes, while the page itself and the refresh button keep their state.
     */
    public void setErrorPannelVisible(int visible){
        if(mErrorPannel != null){
            mErrorPannel.setVisibility(visible);
        }
    }
}
