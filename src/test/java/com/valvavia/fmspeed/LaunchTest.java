/*
 * Checks the cold start that Host.main wraps. With the policy agreed, the launcher intent gives
 * LauncherActivity, 100 ms of looper time lets it start MainActivity, and the three bottom tabs
 * show their labels.
 */
package com.valvavia.fmspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.valvavia.fmspeed.Manager.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;


import java.time.Duration;

@RunWith(AppRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMainScreenWithThreeTabs() {
        ConfigManager.getIns().updateAgreePrivalityPolicy();
        Activity launcher = Host.launch();
        assertTrue(launcher instanceof LauncherActivity);
        Host.idle(Duration.ofMillis(100));
        Activity main = Host.next(launcher);
        assertTrue(main instanceof MainActivity);
        assertEquals("游戏", tabText(main, R.id.tab_game));
        assertEquals("加速", tabText(main, R.id.tab_speed));
        assertEquals("我的", tabText(main, R.id.tab_user));
    }

    static String tabText(Activity main, int tab) {
        // Each tab holds its own tabitem_btn_text, so the search starts from the tab view to read
        // that tab's label.
        return ((TextView) main.findViewById(tab).findViewById(R.id.tabitem_btn_text)).getText().toString();
    }
}
