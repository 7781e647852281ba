/*
 * A FrameLayout that owns a single full-size ViewPager and exposes only page setup, so a layout
 * can hold a pager without declaring one. Pages come from a CommonViewPagerAdapter built over the
 * given data and holder creator.
 */
package com.valvavia.fmspeed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.valvavia.fmspeed.CommonViewPager.CommonViewPagerAdapter;
import com.valvavia.fmspeed.CommonViewPager.ViewPagerHolderCreator;

import java.util.List;

/**
 * 轮播控件：内部自己创建一个铺满的 ViewPager，setPages 用 holder 创建器给它设置页面
 */
public class CommonViewPage extends FrameLayout {

    private ViewPager mViewPager;

    public CommonViewPage(Context context) {
        this(context, null);
    }

    public CommonViewPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here; the ViewPager is made in code, so it has no id or XML attributes
     * of its own.
     */
    public CommonViewPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public <T> void setPages(List<T> datas, ViewPagerHolderCreator creator) {
        // Each call replaces any previous adapter with a new one over datas.
        mViewPager.setAdapter(new CommonViewPagerAdapter<T>(datas, creator));
    }
}
