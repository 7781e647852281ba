/*
 * Feeds a ViewPager with a fixed list of fragments, one page per list entry, passing the fragment
 * manager and behavior flag to FragmentPagerAdapter. A null list gives no pages.
 */
package com.valvavia.fmspeed.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mList;
    private FragmentManager mFragmentManager;
    public TabFragmentPagerAdapter(@NonNull FragmentManager fm, int behavior, List<Fragment> list) {
        super(fm, behavior);
        mList = list;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The pager only asks for positions below getCount, which bounds the index to the list.
        return mList.get(position);
    }

    @Override
    public int getCount() {
        if(null == mList)return 0;
        return mList.size();
    }
}
