/*
 * Factory the adapter calls for a new holder on every instantiated page.
 */
package com.valvavia.fmspeed.CommonViewPager;

public interface ViewPagerHolderCreator<VH extends ViewPagerHolder> {

    VH createViewHolder();
}
