/*
 * Connects LoginActivity's fields to views in its layout and routes clicks from six of them to the
 * activity's onClick. The constructor looks up each view by id under the source view, casts it to
 * the field's type and stores it on the target. Clickable views also get a debouncing listener and
 * are kept in private fields. unbind reverses this: it drops the target, nulls every bound field
 * and removes each stored listener. A second call throws because the target is already gone.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.TitleBar;

public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;

    /**
     * The six clickable views are held here only so unbind can clear their listeners; views that
     * take no clicks are not kept.
     */
    private View view7f0701a7;

    private View view7f070065;

    private View view7f0700c3;

    private View view7f07005f;

    private View view7f070144;

    private View view7f0701e1;

    /**
     * Uses the window's decor view as the search root, so the activity's content view must already
     * be set when this runs.
     */
    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent under source, and the description string
        // names the field and method in that error.
        view = Utils.findRequiredView(source, R.id.text_agree_proto, "field 'mAgreeText' and method 'onClick'");
        target.mAgreeText = Utils.castView(view, R.id.text_agree_proto, "field 'mAgreeText'", TextView.class);
        view7f0701a7 = view;
        // The debouncing listener drops clicks that arrive before the previous one has been
        // handled, then passes the clicked view to the shared onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // Views without a click handler are looked up and cast in one call and are not remembered
        // here.
        target.mUserPhone = Utils.findRequiredViewAsType(source, R.id.user_phone, "field 'mUserPhone'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btn_login, "field 'mBtnLogin' and method 'onClick'");
        target.mBtnLogin = Utils.castView(view, R.id.btn_login, "field 'mBtnLogin'", Button.class);
        view7f070065 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.get_user_authcode, "field 'mBtnGetAuthcode' and method 'onClick'");
        target.mBtnGetAuthcode = Utils.castView(view, R.id.get_user_authcode, "field 'mBtnGetAuthcode'", TextView.class);
        view7f0700c3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mUserAuthcode = Utils.findRequiredViewAsType(source, R.id.user_authcode, "field 'mUserAuthcode'", EditText.class);
        target.mErrorTip = Utils.findRequiredViewAsType(source, R.id.error_tip, "field 'mErrorTip'", TextView.class);
        target.mAgerrCheck = Utils.findRequiredViewAsType(source, R.id.checkbox_agree, "field 'mAgerrCheck'", CheckBox.class);
        target.mProtoclPannel = Utils.findRequiredView(source, R.id.protocol_pannel, "field 'mProtoclPannel'");
        view = Utils.findRequiredView(source, R.id.btn_bind, "field 'mBtnBind' and method 'onClick'");
        target.mBtnBind = Utils.castView(view, R.id.btn_bind, "field 'mBtnBind'", Button.class);
        view7f07005f = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // These two panels are stored as plain Views, so no cast is needed.
        view = Utils.findRequiredView(source, R.id.wx_login_pannel, "field 'mVxPannel' and method 'onClick'");
        target.mVxPannel = view;
        view7f0701e1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.qq_login_pannel, "field 'mQQPannel' and method 'onClick'");
        target.mQQPannel = view;
        view7f070144 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mTipTextInfo = Utils.findRequiredView(source, R.id.text_tip_info, "field 'mTipTextInfo'");
        target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", TitleBar.class);
    }

    @Override
    public void unbind() {
        // Clearing this.target first makes a repeated unbind fail with IllegalStateException
        // instead of touching views that were already nulled.
        LoginActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.mAgreeText = null;
            target.mUserPhone = null;
            target.mBtnLogin = null;
            target.mBtnGetAuthcode = null;
            target.mUserAuthcode = null;
            target.mErrorTip = null;
            target.mAgerrCheck = null;
            target.mProtoclPannel = null;
            target.mBtnBind = null;
            target.mVxPannel = null;
            target.mQQPannel = null;
            target.mTipTextInfo = null;
            target.mTitleBar = null;

            // Detaching the listeners drops their references to the activity, so after unbind the
            // views no longer hold it.
            view7f0701a7.setOnClickListener(null);
            view7f0701a7 = null;
            view7f070065.setOnClickListener(null);
            view7f070065 = null;
            view7f0700c3.setOnClickListener(null);
            view7f0700c3 = null;
            view7f07005f.setOnClickListener(null);
            view7f07005f = null;
            view7f0701e1.setOnClickListener(null);
            view7f0701e1 = null;
            view7f070144.setOnClickListener(null);
            view7f070144 = null;
        }
    }
}
