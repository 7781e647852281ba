/*
 * Page contract: createView builds the view, then onBind fills it with one item.
 */
package com.valvavia.fmspeed.CommonViewPager;

import android.content.Context;
import android.view.View;

public interface ViewPagerHolder<T> {

    View createView(Context context);

    void onBind(Context context, int position, T data);
}
