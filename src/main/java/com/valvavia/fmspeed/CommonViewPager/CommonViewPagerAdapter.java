/*
 * Adapts a list of items to ViewPager pages through holder objects. instantiateItem gets a fresh
 * holder from the creator, lets it build the page, binds the item at that position and adds the
 * page to the container; destroyItem removes it again. The page view itself is the key object
 * ViewPager tracks, so isViewFromObject compares by identity.
 */
package com.valvavia.fmspeed.CommonViewPager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.valvavia.fmspeed.R;

import java.util.List;

/**
 * 轮播图适配
 */
public class CommonViewPagerAdapter<T> extends PagerAdapter {

    private ViewPagerHolderCreator mCreator;
    private List<T> mDatas;
    
    public CommonViewPagerAdapter(List<T> datas, ViewPagerHolderCreator creator) {
        this.mDatas = datas;
        this.mCreator = creator;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        
        View view = getView(position, null, container);
        container.addView(view);
        
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * instantiateItem always passes a null convertView, so each page gets a new holder; the tag
     * keeps the holder with its view for the reuse branch.
     */
    private View getView(int position, View convertView, ViewGroup container) {
        @SuppressWarnings("rawtypes")
        ViewPagerHolder holder = null;
        if (convertView == null) {
            holder = mCreator.createViewHolder();
            convertView = holder.createView(container.getContext());
            convertView.setTag(R.id.common_view_pager_item_tag,holder);
        } else {
            holder = (ViewPagerHolder) convertView.getTag(R.id.common_view_pager_item_tag);
        }
        if (holder != null) {
            if (mDatas != null && mDatas.size() > 0) {
                // Positions past the end of the list get an unbound view instead of an exception.
                if (position < mDatas.size())
                    holder.onBind(container.getContext(), position, mDatas.get(position));
            }
        }
        return convertView;
    }
}
