/*
 * Search box view that inflates its layout into itself and reads XML attributes to choose between
 * an editable field and a read-only label. It forwards search keys to a single ISearch listener.
 * The keyboard search action, the clear button and setText each report a key through onSearch, and
 * the clear button sends an empty string. init must run before the setters do real work, and the
 * single-argument constructor skips it.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvavia.fmspeed.R;
import com.valvavia.fmspeed.util.Utils;

//自定义搜索框控件
public class SearchEdit extends RelativeLayout {
    /**
     * Search box with two interchangeable views. An editable field or a read-only label is shown,
     * picked by search_show_edit, and mEditView points at whichever one it is.
     */
    private ImageView mImgView = null;
    private EditText mEditText = null;
    private TextView mTextView = null;
    private View mEditView = null;
    private View mClearView = null;
    private ISearch mSearchListener = null;

    /**
     * Inflates nothing and reads no attributes, so every child view field and mEditView stay null
     * and setText only notifies the listener.
     */
    public SearchEdit(Context context) {
        super(context);
    }

    public SearchEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public SearchEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SearchEdit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    void init(final Context context, AttributeSet attrs)
    {
        View rootview =View.inflate(context, R.layout.sertch_edit,this);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SearchEdit);

        mImgView = rootview.findViewById(R.id.search_icon_control);
        mEditText = rootview.findViewById(R.id.search_edit_control);
        mTextView = rootview.findViewById(R.id.search_text_control);
        mClearView = rootview.findViewById(R.id.clear_btn);

       // Each flag falls back to a default when its attribute is absent: the edit field and icon
       // are shown, the clear button is hidden, and text is opaque white.
       boolean bShowEdit = attributes.getBoolean(R.styleable.SearchEdit_search_show_edit, true);
        boolean bShowImg = attributes.getBoolean(R.styleable.SearchEdit_search_show_icon, true);
       boolean bShowClear = attributes.getBoolean(R.styleable.SearchEdit_search_show_clear, false);
       int colorText = attributes.getColor(R.styleable.SearchEdit_search_text_color, 0xffffffff);
       // Everything needed is copied into locals first because the TypedArray must not be read
       // after recycle.
       attributes.recycle();

        // INVISIBLE rather than GONE keeps each hidden view's space in the layout.
        mEditText.setVisibility(bShowEdit?VISIBLE:INVISIBLE);
        mTextView.setVisibility(bShowEdit?INVISIBLE:VISIBLE);
        mClearView.setVisibility(bShowClear?VISIBLE:INVISIBLE);

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action is handled. Returning true consumes it, while
                // false leaves any other action to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    Utils.hideSoftKeyboard(context,v);

                    if (mSearchListener != null)
                    {
                        mSearchListener.onSearch(v.getText().toString());
                    }

                    return  true;
                }

                return false;
            }
        });
        mClearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field and then sending an empty key tells the listener the search
                // text is now empty.
                mEditText.setText("");
                if (mSearchListener != null)
                {
                    mSearchListener.onSearch("");
                }
            }
        });//去弹出对应的点击监听

        // mEditView follows the same flag as the visibility above, so getEditView returns the view
        // that is actually shown.
        if (bShowEdit)
        {
            mEditView = mEditText;
        }else {
            mEditView = mTextView;
        }

        // GONE, unlike the other toggles, removes the icon's space from the layout.
        mImgView.setVisibility(bShowImg?VISIBLE:GONE);
        mEditText.setTextColor(colorText);
        mTextView.setTextColor(colorText);
    }

    public void setSearchListener(ISearch searchListener)
    {
        mSearchListener = searchListener;
    }
    public void setText(String szText)
    {
       // EditText extends TextView, so the EditText test must come first; if the two were swapped,
       // the label branch would catch both. szText must not be null when the edit field is shown,
       // since its length puts the cursor at the end.
       if (mEditView instanceof EditText)
       {
           mEditText.setText(szText);
           mEditText.setSelection(szText.length());
       }else if (mEditView instanceof TextView)
       {
           mTextView.setText(szText);
       }
        // The listener is notified even when mEditView is null, so programmatic text triggers a
        // search just like the keyboard action.
        if (mSearchListener != null)
        {
            mSearchListener.onSearch(szText);
        }
    }

    public View getEditView()
    {
        return mEditView;
    }

    public interface ISearch
    {
        void onSearch(String szKey);
    }
}
