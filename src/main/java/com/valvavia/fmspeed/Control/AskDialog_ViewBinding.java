/*
 * Looks up AskDialog's views in its window, assigns its bound fields and routes the button clicks
 * and checkbox changes to the dialog's OnClick and onCheckedChanged methods. Every view is
 * required except content_text, which may be absent and leaves mContentText null. The three views
 * that get listeners are also kept in fields here. This way unbind can detach those listeners
 * after it clears the dialog's fields, and unbind can run only once.
 */
package com.valvavia.fmspeed.Control;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.R;

public class AskDialog_ViewBinding implements Unbinder
{
    private AskDialog target;

    private View positiveBtnView;
    private View negativeBtnView;
    private View checkboxControlView;

    public AskDialog_ViewBinding(AskDialog target)
    {
        // The dialog's window decor view is the root that every id is looked up in.
        this(target, target.getWindow().getDecorView());
    }

    public AskDialog_ViewBinding(final AskDialog target, View source)
    {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.positive_btn, "field 'mPositiveBtn' and method 'OnClick'");
        target.mPositiveBtn = Utils.castView(view, R.id.positive_btn, "field 'mPositiveBtn'", TextView.class);
        positiveBtnView = view;
        // The debouncing listener drops a repeated click that comes before clicks are enabled
        // again. This keeps a fast double tap from running OnClick twice before the dialog is
        // dismissed.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.OnClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.negative_btn, "field 'mNegativeBtn' and method 'OnClick'");
        target.mNegativeBtn = Utils.castView(view, R.id.negative_btn, "field 'mNegativeBtn'", TextView.class);
        negativeBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.OnClick(clicked);
            }
        });
        // An optional lookup returns null instead of throwing when the id is missing, which the
        // dialog checks before it sets the message.
        target.mContentText = Utils.findOptionalViewAsType(source, R.id.content_text, "field 'mContentText'", TextView.class);
        target.mContentTitle = Utils.findRequiredViewAsType(source, R.id.content_title, "field 'mContentTitle'", TextView.class);
        target.mCheckboxPannel = Utils.findRequiredView(source, R.id.checkbox_pannel, "field 'mCheckboxPannel'");
        // The checkbox is looked up as a plain view, then cast so the change listener can be
        // attached to it.
        view = Utils.findRequiredView(source, R.id.checkbox_control, "field 'mCheckboxControl' and method 'onCheckedChanged'");
        target.mCheckboxControl = Utils.castView(view, R.id.checkbox_control, "field 'mCheckboxControl'", CheckBox.class);
        checkboxControlView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                target.onCheckedChanged(button, isChecked);
            }
        });
        target.mContentPannel = Utils.findRequiredViewAsType(source, R.id.content_pannel, "field 'mContentPannel'", LinearLayout.class);
        target.mSeplineView = Utils.findRequiredView(source, R.id.sep_line, "field 'mSeplineView'");
        target.mvSeplineView = Utils.findRequiredView(source, R.id.vsep_line, "field 'mvSeplineView'");
    }

    @Override
    public void unbind()
    {
        AskDialog target = this.target;
        // target is cleared on the first unbind, so a second call throws.
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mPositiveBtn = null;
        target.mNegativeBtn = null;
        target.mContentText = null;
        target.mContentTitle = null;
        target.mCheckboxPannel = null;
        target.mCheckboxControl = null;
        target.mContentPannel = null;
        target.mSeplineView = null;
        target.mvSeplineView = null;

        // The saved views are used here because the dialog's own fields were already set to null
        // above.
        positiveBtnView.setOnClickListener(null);
        positiveBtnView = null;
        negativeBtnView.setOnClickListener(null);
        negativeBtnView = null;
        ((CompoundButton) checkboxControlView).setOnCheckedChangeListener(null);
        checkboxControlView = null;
    }
}
