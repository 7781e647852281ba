/*
 * Help screen with two tappable items, both handled by OnClick. Each tap is first reported to
 * ReportManager when the view is an ArrowItem. The feedback item goes to SuggestActivity through
 * the login check in UserDataManager. The common questions item opens a help page in WebActivity.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valvavia.fmspeed.Control.ArrowItem;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.ReportManager;
import com.valvavia.fmspeed.Manager.UserDataManager;

// 加速说明
public class HelpQActivity extends AppCompatActivity implements ArrowItem.IArrowItemClick{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_q);
        ButterKnife.bind(this);

    }

    @OnClick(value={R.id.qa_commit, R.id.common_qa})
           void OnClick(View v)
    {
        if(v instanceof ArrowItem)
        {
            // The ArrowItem's text goes with the report.
            ReportManager.reportAppClick(this, v, ((ArrowItem) v).getText0());
        }

        switch (v.getId())
        {
            case R.id.qa_commit:
                // UserDataManager decides whether SuggestActivity opens directly or a login must
                // happen first.
                UserDataManager.getIns().checkLoginActivity(this,  SuggestActivity.class);
                break;
            case R.id.common_qa:
            {
                Intent intent = new Intent(this, WebActivity.class);
                // The current time in milliseconds, the app channel and the version name are added
                // to the query string of the page.
                intent.putExtra("url",String.format("https://portal.speedapp.example/mobile/qs.html?timespan=%d&channel=%s&version=%s",
                        System.currentTimeMillis(),
                        ConfigManager.getIns().getAppChannel(), BuildConfig.VERSION_NAME));
                startActivity(intent);
            }
            break;
        }
    }

    /**
     * Required by ArrowItem.IArrowItemClick and does nothing; taps arrive through OnClick.
     */
    @Override
    public void OnItemClick(View v, boolean b) {

    }
}
