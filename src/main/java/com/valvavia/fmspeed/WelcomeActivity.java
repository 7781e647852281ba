/*
 * Shows a four-page welcome pager. Only the last page's item carries the true flag. Every page
 * holder gets a click listener that marks the first start as done, opens MainActivity and closes
 * this screen.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valvavia.fmspeed.Adapter.ViewImageHolder;
import com.valvavia.fmspeed.CommonViewPager.ViewPagerHolder;
import com.valvavia.fmspeed.CommonViewPager.ViewPagerHolderCreator;
import com.valvavia.fmspeed.Manager.ConfigManager;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity {

    @BindView(R.id.activity_common_view_pager)
    CommonViewPage mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.bind(this);

        List<ViewImageHolder.ItemData> items = new ArrayList<>();
        items.add(new ViewImageHolder.ItemData(R.drawable.welcome_pg1, false));
        items.add(new ViewImageHolder.ItemData(R.drawable.welcome_pg2, false));
        items.add(new ViewImageHolder.ItemData(R.drawable.welcome_pg3, false));
        items.add(new ViewImageHolder.ItemData(R.drawable.welcome_pg4, true));

        // The creator builds a fresh ViewImageHolder each time it is called, and each one gets its
        // own listener with identical behaviour.
        mViewPager.setPages(items, new ViewPagerHolderCreator() {
            @Override
            public ViewPagerHolder createViewHolder() {//这里取决于创建的ViewHolder
                return new ViewImageHolder(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first-start flag is cleared before navigating. finish() removes this
                        // screen from the back stack, so Back from MainActivity does not return to
                        // the pager.
                        ConfigManager.getIns().setFirstStart(false);
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                        finish();
                    }
                });
            }
        });
    }
}
