/*
 * Looks up AlbumActivity's four bound views under a root view and stores them in its fields, then
 * clears them on unbind. Each lookup is required, so a layout lacking one of the ids fails during
 * binding instead of later.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AlbumActivity_ViewBinding implements Unbinder {
    private AlbumActivity target;

    @UiThread
    public AlbumActivity_ViewBinding(AlbumActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AlbumActivity_ViewBinding(AlbumActivity target, View source) {
        this.target = target;

        target._okBtn = Utils.findRequiredView(source, R.id.ok, "field '_okBtn'");
        target._spinner_view = Utils.findRequiredView(source, R.id.spinner_view, "field '_spinner_view'");
        target._spinner_text_view = Utils.findRequiredViewAsType(source, R.id.spinner_text_view, "field '_spinner_text_view'", TextView.class);
        target._photoList = Utils.findRequiredViewAsType(source, R.id.photo_list, "field '_photoList'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AlbumActivity target = this.target;
        // Unbinding twice throws because target is nulled on the first call; no listeners are
        // attached here, so only the fields are cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._okBtn = null;
        target._spinner_view = null;
        target._spinner_text_view = null;
        target._photoList = null;
    }
}
