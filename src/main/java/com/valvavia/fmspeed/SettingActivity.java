/*
 * Settings screen whose rows are ArrowItem controls that all report clicks to OnItemClick, which
 * opens another screen, stores a toggle in ConfigManager, or starts a throttled version check.
 * Toggle rows take their initial state from ConfigManager in onCreate. The activity is registered
 * with EventBus from onCreate to onDestroy and receives sticky VersionInfo and UserDataManager
 * events on the main thread to show the current version and the logout button. Logging out asks
 * for confirmation first when SpeedX reports an acceleration in progress.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.base.util.VersionUtil;
import com.valvavia.fmspeed.Control.ArrowItem;
import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.EventBusData.VersionInfo;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.UpdateModal.UpdateModal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends AppCompatActivity implements ArrowItem.IArrowItemClick {


    @BindView(R.id.about_version)
    ArrowItem mAboutVersion;
    @BindView(R.id.remind_version)
    ArrowItem mRemindVersion;
    @BindView(R.id.check_version)
    ArrowItem mChekcVersion;

    @BindView(R.id.gf_wechart)
    ArrowItem mGfWeChartCode;

    @BindView(R.id.auto_run_game)
    ArrowItem mAutoRunGame;

    @BindView(R.id.text_guide)
    ArrowItem mGuideView;

    @BindView(R.id.person_style)
    ArrowItem mPersonStyle;

    @BindView(R.id.msg_push)
    ArrowItem mMsgPush;

    @BindView(R.id.log_out_btn)
    Button mLogoutBtn;

    /**
     * One shared toast, reused through setText so a new message replaces the current one;
     * cancelled in onDestroy.
     */
    Toast mToast;

    /**
     * Time in milliseconds of the last version check started here; 0 lets the first click through.
     */
    long mLastCheck = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);

        mChekcVersion.setArrowItemClick(this);
        mRemindVersion.setArrowItemClick(this);
        mAboutVersion.setArrowItemClick(this);
        mGfWeChartCode.setArrowItemClick(this);
        mAutoRunGame.setArrowItemClick(this);
        mPersonStyle.setArrowItemClick(this);
        mMsgPush.setArrowItemClick(this);
        mGuideView.setArrowItemClick(this);



        mRemindVersion.setCheckOnOff(ConfigManager.getIns().isCheckVersion());
        mAutoRunGame.setCheckOnOff(ConfigManager.getIns().isAutonRunGame());
        mGuideView.setCheckOnOff(ConfigManager.getIns().isShowGuide());
        mPersonStyle.setCheckOnOff(ConfigManager.getIns().isPersonStyle());
        mMsgPush.setCheckOnOff(ConfigManager.getIns().isMsgPush());

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // Registered last, after the views and the toast exist, because sticky events are
        // delivered during registration and their handlers use both.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mToast.cancel();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void OnVersionChange(final VersionInfo version) {
        mAboutVersion.setItemText2(version.getmNowVersionName());
        // The already-latest toast shows only when the tip flag is set and
        // VersionUtil.compareVersion returns false for latest against current. Clearing the flag
        // keeps a later delivery of the same sticky object from showing it again; otherwise any
        // pending toast is cancelled.
        if(version.getmTip()&&!VersionUtil.compareVersion(version.getmLastVersionName(),version.getmNowVersionName())){
            version.setmTip(false);
            mToast.setText("当前已是最新版本");
            mToast.show();
        }else {
            mToast.cancel();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void OnUserInfoChanged(final UserDataManager user) {
        // INVISIBLE rather than GONE keeps the button's space in the layout when logged out.
        mLogoutBtn.setVisibility(user.isLogin() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void OnItemClick(View v, boolean onOff) {

        switch (v.getId()) {
            case R.id.about_version:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.remind_version:
                ConfigManager.getIns().setCheckVersion(onOff);
                break;
            case R.id.check_version:
                long time = System.currentTimeMillis();
                // Clicks with a clock earlier than the last check are ignored.
                if(time<mLastCheck){
                    return;
                }
                // Allows at most one check per 3000 ms: with the last check at 10,000 ms, a click
                // at 12,000 ms is ignored and one at 13,000 ms runs and becomes the new
                // mLastCheck.
                if (time - mLastCheck >= 3 * 1000) {
                    mToast.setText("正在检查版本...");
                    mToast.show();
                    // The last argument is the inverse of the remind-version setting.
                    UpdateModal.checkVersion(true, getFragmentManager(), true,false, !ConfigManager.getIns().isCheckVersion());
                    mLastCheck = time;
                }
                break;
            case R.id.gf_wechart:
                startActivity(new Intent(this, WechartCodeActivity.class));
                break;
            case R.id.auto_run_game:
                ConfigManager.getIns().setAutonRunGame(onOff);
                break;
            case R.id.text_guide:
                ConfigManager.getIns().setShowGuide(onOff);
                break;
            case R.id.person_style:
                ConfigManager.getIns().setPersonStyle(onOff);
                break;
            case R.id.msg_push:
                ConfigManager.getIns().setMsgPush(onOff);
                break;
        }
    }

    @OnClick(R.id.log_out_btn)
    public void OnClick(View v) {
        if (v.getId() == R.id.log_out_btn) {
            OnLogout();
        }
    }

    void OnLogout(){
        // While speeding, logout waits for confirmation in a dialog that a touch outside cannot
        // dismiss; cancelling leaves the user logged in.
        if (SpeedX.getIns().getSpeedControl().IsSpeeding()) {
            AskDialog dlg = new AskDialog(SettingActivity.this);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setTitle("退出提醒");
            dlg.setPositiveText("退出");
            dlg.setNegativeText("取消");
            dlg.setMessage("游戏正在加速，如果此时退出可能导致游戏中断，是否退出?");
            dlg.show();
            dlg.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserDataManager.getIns().logout();
                    finish();
                }
            });
        } else {
            // Without an active acceleration the user is logged out and the screen closed at once.
            UserDataManager.getIns().logout();
            finish();
        }
    }
}
