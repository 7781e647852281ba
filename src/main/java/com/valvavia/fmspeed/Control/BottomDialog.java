/*
 * Shows one piece of text in a dialog window pinned to the bottom of the screen. The text can be
 * set before or after the dialog is created. setMessage always stores it in mText and, once the
 * view exists, also writes it to the view. onCreate then copies the stored text into the freshly
 * bound view, so a message set before the first show() still appears.
 */
package com.valvavia.fmspeed.Control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valvavia.fmspeed.R;

public class BottomDialog extends Dialog {

    String mText;

    @BindView(R.id.content_text)
    TextView mContentText;

    public BottomDialog(Context context) {
        super(context);
    }

    public BottomDialog(Context context, int themeResId) {

        super(context, themeResId);
    }

    protected BottomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_dialog);

        // Binding must come after setContentView, because the binding looks up content_text inside
        // the window's decor view.
        ButterKnife.bind(this);
        //设置窗口从底部弹出
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);

        mContentText.setText(mText);
    }

    public void setMessage(String strText)
    {
        mText = strText;

        // mContentText stays null until onCreate has run, for example on the first call made
        // before show().
        if(mContentText != null)
        {
            mContentText.setText(strText);
        }
    }

}
