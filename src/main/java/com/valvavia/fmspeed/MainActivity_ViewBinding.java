/*
 * Connects MainActivity's three tab buttons and its ViewPager to activity fields and callbacks.
 * Each tab gets a debouncing click listener that forwards to onClick. The pager gets a page-change
 * listener whose only active method forwards the selected position to onPageSelected. unbind
 * clears the fields, removes every listener and refuses to run twice.
 */
package com.valvavia.fmspeed;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.TabButton;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    private View view7f070193;

    private View view7f070194;

    private View view7f070195;

    private View view7f0700ff;

    /**
     * Kept so unbind can remove exactly this listener instance, because removeOnPageChangeListener
     * needs the same object that was added.
     */
    private ViewPager.OnPageChangeListener view7f0700ffOnPageChangeListener;

    /**
     * Searches under the window's decor view, so setContentView must have been called first.
     */
    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.tab_game, "field 'mTabGame' and method 'onClick'");
        target.mTabGame = Utils.castView(view, R.id.tab_game, "field 'mTabGame'", TabButton.class);
        view7f070193 = view;
        // Debouncing drops a click that arrives before the previous one has been handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tab_speed, "field 'mTabGameSpeed' and method 'onClick'");
        target.mTabGameSpeed = Utils.castView(view, R.id.tab_speed, "field 'mTabGameSpeed'", TabButton.class);
        view7f070194 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tab_user, "field 'mTabGameUser' and method 'onClick'");
        target.mTabGameUser = Utils.castView(view, R.id.tab_user, "field 'mTabGameUser'", TabButton.class);
        view7f070195 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.main_view_pager, "field 'mViewPager' and method 'onPageSelected'");
        target.mViewPager = Utils.castView(view, R.id.main_view_pager, "field 'mViewPager'", ViewPager.class);
        view7f0700ff = view;
        // Scroll offsets and scroll-state changes are ignored; only a change of selected page, for
        // example to page 2, reaches target.onPageSelected(2).
        view7f0700ffOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                target.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        ((ViewPager) view).addOnPageChangeListener(view7f0700ffOnPageChangeListener);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // A null target means unbind already ran, and the exception stops a second pass from
        // calling methods on nulled views.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.mTabGame = null;
            target.mTabGameSpeed = null;
            target.mTabGameUser = null;
            target.mViewPager = null;

            view7f070193.setOnClickListener(null);
            view7f070193 = null;
            view7f070194.setOnClickListener(null);
            view7f070194 = null;
            view7f070195.setOnClickListener(null);
            view7f070195 = null;
            ((ViewPager) view7f0700ff).removeOnPageChangeListener(view7f0700ffOnPageChangeListener);
            view7f0700ffOnPageChangeListener = null;
            view7f0700ff = null;
        }
    }
}
