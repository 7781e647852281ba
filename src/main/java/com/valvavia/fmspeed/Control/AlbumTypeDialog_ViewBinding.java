/*
 * Sets AlbumTypeDialog's list and root view fields from views found in its window, and fails if
 * either id is missing. unbind nulls those fields and can run only once.
 */
package com.valvavia.fmspeed.Control;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.R;

public class AlbumTypeDialog_ViewBinding implements Unbinder
{
    private AlbumTypeDialog target;

    public AlbumTypeDialog_ViewBinding(AlbumTypeDialog target)
    {
        // The dialog's window decor view is the root that both ids are looked up in.
        this(target, target.getWindow().getDecorView());
    }

    public AlbumTypeDialog_ViewBinding(AlbumTypeDialog target, View source)
    {
        this.target = target;

        target.mRecycleView = Utils.findRequiredViewAsType(source, R.id.album_type_list, "field 'mRecycleView'", RecyclerView.class);
        target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    }

    @Override
    public void unbind()
    {
        AlbumTypeDialog target = this.target;
        // target is cleared on the first unbind, so a second call throws.
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mRecycleView = null;
        target.mRootView = null;
    }
}
