/*
 * Connects AboutActivity's version field and its three clickable views to the layout, and undoes
 * that on unbind. Construction finds each required view under the given root, stores the TextView
 * in the activity and keeps the clickable views so unbind can detach their listeners. Every
 * listener forwards to the same AboutActivity.OnClick, which branches on the clicked view's id.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AboutActivity_ViewBinding implements Unbinder {
    private AboutActivity target;

    private View viewUserProtocol;

    private View viewPrivatePolicy;

    private View viewAccountSafe;

    @UiThread
    public AboutActivity_ViewBinding(AboutActivity target) {
        // With no root given, the whole window's decor view is searched, so the activity's content
        // view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AboutActivity_ViewBinding(final AboutActivity target, View source) {
        this.target = target;

        View view;
        target.mVersionView = Utils.findRequiredViewAsType(source, R.id.version, "field 'mVersionView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.user_protocol, "method 'OnClick'");
        viewUserProtocol = view;
        // DebouncingOnClickListener drops repeat clicks arriving in quick succession, so a double
        // tap starts one screen, not two.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.OnClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.private_policy, "method 'OnClick'");
        viewPrivatePolicy = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.OnClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.account_safe, "method 'OnClick'");
        viewAccountSafe = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.OnClick(clickedView);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AboutActivity target = this.target;
        // A second unbind throws, since target is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mVersionView = null;

        viewUserProtocol.setOnClickListener(null);
        viewUserProtocol = null;
        viewPrivatePolicy.setOnClickListener(null);
        viewPrivatePolicy = null;
        viewAccountSafe.setOnClickListener(null);
        viewAccountSafe = null;
    }
}
