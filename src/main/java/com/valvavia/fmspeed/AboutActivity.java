/*
 * Shows the app version and opens the protocol, policy and account-safety screens. The version
 * text arrives through EventBus: the activity registers in onCreate and unregisters in onDestroy,
 * and because the subscription is sticky the last posted VersionInfo is delivered right after
 * registering. Clicks on the three bound views all go to one handler, which picks the target
 * screen by view id.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valvavia.fmspeed.EventBusData.VersionInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutActivity extends AppCompatActivity {

    @BindView(R.id.version)
    TextView mVersionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ButterKnife.bind(this);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so the TextView can be set directly; mVersionView is already bound
     * because ButterKnife.bind runs before register in onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void OnVersionChange(VersionInfo data){
        mVersionView.setText("版本 " + data.getmNowVersionName());
    }

    @OnClick({R.id.user_protocol, R.id.private_policy, R.id.account_safe})
    void OnClick(View view) {
        switch (view.getId()) {
            case R.id.user_protocol: {
                Intent intent = new Intent(AboutActivity.this, WebActivity.class);
                // The current time in milliseconds is appended as a query value, so each click
                // builds a different URL.
                intent.putExtra("url", String.format("https://portal.example/mobile/mobile.html?timespan=%d", System.currentTimeMillis()));
                startActivity(intent);
                break;
            }
            case R.id.private_policy: {
                Intent intent = new Intent(AboutActivity.this, WebActivity.class);
                intent.putExtra("url", String.format("https://portal.example/mobile?timespan=%d", System.currentTimeMillis()));
                startActivity(intent);
                break;
            }
            case R.id.account_safe: {
                Intent intent = new Intent(AboutActivity.this, SafeActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

}
