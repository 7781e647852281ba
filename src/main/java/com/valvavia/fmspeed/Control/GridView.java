/*
 * A LinearLayout that inflates a layout holding a RecyclerView and shows items in a four-column
 * grid. Callers supply items through setAdapter. Only the constructors that take an AttributeSet
 * run init. The single-argument constructor leaves mRecycleView null, so nothing is inflated.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.valvavia.fmspeed.R;

public class GridView extends LinearLayout {

    private RecyclerView mRecycleView;
    private GridLayoutManager mLayoutManager;

    public GridView(Context context) {
        super(context);

    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    void init(Context ctx, AttributeSet attrs)
    {
        // Inflates into this view, so the returned view is this layout, and the lookup searches
        // the inflated children.
        View view = View.inflate(ctx, R.layout.grid_view, this);
        mRecycleView = view.findViewById(R.id.recycle_item_control);

        mLayoutManager = new GridLayoutManager(ctx, 4);
        // Four equal columns. The next line turns off change animations, so notifyItemChanged
        // redraws an item in place without a crossfade.
        mRecycleView.setLayoutManager(mLayoutManager);
        ((SimpleItemAnimator)mRecycleView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    public void setAdapter(RecyclerView.Adapter adapter)
    {
        mRecycleView.setAdapter(adapter);
    }
}
