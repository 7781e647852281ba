/*
 * Shows the signed-in user's account details: a round avatar, the user id, the remaining reset
 * time, the period end date and the phone number. All values are read from ConfigManager and
 * UserDataManager. onCreate fills the fixed rows once, while onResume refreshes the phone row each
 * time the screen returns, so a number bound in LoginActivity appears without recreating the
 * screen. Logging out goes through OnLogout, which asks for confirmation first when SpeedX reports
 * that speeding is active.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.valvavia.fmspeed.Control.ArrowItem;
import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.SpeedModal.SpeedX;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserInfoActivity extends AppCompatActivity implements ArrowItem.IArrowItemClick{

    @BindView(R.id.user_id)
    ArrowItem mArrowItemUserId;

    @BindView(R.id.user_phone)
    ArrowItem mArrowItemUserPhone;

    @BindView(R.id.user_reset_time)
    ArrowItem mArrowItemUserResetTime;

    @BindView(R.id.uesrr_outof_date)
    ArrowItem mArrowItemUserOutofDate;

    @BindView(R.id.user_icon)
    ImageView mUserIconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        ButterKnife.bind(this);

        // An empty or null icon URL loads the bundled default drawable instead. Both branches
        // apply the same circle crop, and the default drawable is also used as placeholder and
        // error image.
        String userIconUrl = ConfigManager.getIns().getUserIcon();
        if(TextUtils.isEmpty(userIconUrl)){
            Glide.with(UserInfoActivity.this).load(R.drawable.user_default).apply(RequestOptions.bitmapTransform(new CircleCrop()).placeholder(R.drawable.user_default).error(R.drawable.user_default)).into(mUserIconView);
        } else{
            Glide.with(UserInfoActivity.this).load(userIconUrl).apply(RequestOptions.bitmapTransform(new CircleCrop()).placeholder(R.drawable.user_default).error(R.drawable.user_default)).into(mUserIconView);
        }
        mArrowItemUserId.setItemText2(UserDataManager.getIns().getShowUserId());

        // The reset time is read in milliseconds and cut to whole seconds. For example, 3725000 ms
        // gives 3725 s, which becomes hour 1, minute (3725-3600)/60 = 2 and second 5, shown as
        // "01时02分05秒".
        long resetTime = UserDataManager.getIns().getUserResetTime()/1000;

        // Hours are not wrapped at 24, so a value of 90000 s shows as 25 hours.
        long hour = resetTime/3600;
        long minute = (resetTime - hour*3600)/60;
        long second = resetTime%60;

        mArrowItemUserResetTime.setItemText2(String.format("%02d时%02d分%02d秒", hour,minute,second));
        // The period end is treated as epoch milliseconds and formatted in the device's default
        // time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String s = simpleDateFormat.format(new Date(UserDataManager.getIns().getUserPeriodEnd()));
        mArrowItemUserOutofDate.setItemText2(s);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While no phone is stored, the row shows a highlighted prompt and becomes clickable.
        // After binding, the stored number is shown, but the listener set earlier stays attached.
        if(TextUtils.isEmpty(UserDataManager.getIns().getUserPhone())){
            mArrowItemUserPhone.setItemText2("点击绑定手机 >", 0xffe3b306);
            mArrowItemUserPhone.setArrowItemClick(this::OnItemClick);
        } else {
            mArrowItemUserPhone.setItemText2(UserDataManager.getIns().getUserPhone());
        }
    }

    @Override
    public void OnItemClick(View view, boolean IsOpen) {
        // The phone is re-checked here because the click listener is not removed once a number is
        // bound. With this check, clicks after binding do nothing.
        if(view.getId() == R.id.user_phone){
            if(TextUtils.isEmpty(UserDataManager.getIns().getUserPhone())){
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("isLogin", false);
                startActivity(intent);
            }
        }
    }

    @OnClick(R.id.log_out_btn)
    public void OnClick(View view) {
        if(view.getId() == R.id.log_out_btn){
            OnLogout();
        }
    }

    void OnLogout(){
        // Logging out during an active speed session needs confirmation.
        // setCanceledOnTouchOutside(false) keeps the dialog open on an outside tap, so only the
        // buttons close it.
        if(SpeedX.getIns().getSpeedControl().IsSpeeding()){
            AskDialog askDialog = new AskDialog(UserInfoActivity.this);
            askDialog.setCanceledOnTouchOutside(false);
            askDialog.setTitle("退出提醒");
            askDialog.setPositiveText("退出");
            askDialog.setNegativeText("取消");
            askDialog.setMessage("游戏正在加速，如果此时退出可能导致游戏中断，是否退出?");
            askDialog.show();
            askDialog.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button logs out and closes the screen. The dialog sets no
                    // negative action here.
                    UserDataManager.getIns().logout();
                    finish();
                }
            });
        } else{
            UserDataManager.getIns().logout();
            finish();
        }
    }
}
