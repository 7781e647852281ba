/*
 * ButterKnife binding for SafeActivity: it finds unregister_account, which must exist, and
 * forwards debounced clicks to target.OnClick. The one-argument constructor searches from the
 * window's decor view. unbind detaches the listener and may run only once.
 */
package com.valvavia.fmspeed;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SafeActivity_ViewBinding implements Unbinder {

    private SafeActivity target;

    private View unregisterAccountView;

    public SafeActivity_ViewBinding(SafeActivity target){
        this(target, target.getWindow().getDecorView());
    }

    public SafeActivity_ViewBinding(final SafeActivity target, View source) {

        this.target = target;

        unregisterAccountView = Utils.findRequiredView(source, R.id.unregister_account, "method 'OnClick'");
        unregisterAccountView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.OnClick(p0);
            }
        });
    }

    @Override
    public void unbind() {

        // A second unbind finds target already null and throws.
        if(null == target){
            throw  new IllegalStateException("Bindings already cleared.");
        }

        target = null;

        unregisterAccountView.setOnClickListener(null);
        unregisterAccountView = null;
    }
}
