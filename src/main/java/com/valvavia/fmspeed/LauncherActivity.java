/*
 * Acts as the entry screen and decides where the app goes next. At a system version code of 17 or
 * below it shows a blocking notice whose only button ends the process. Otherwise it starts at once
 * if the policy was accepted before. If not, it first shows a policy dialog: refusing exits, and
 * accepting starts analytics, sets the permission flag and then starts. startApp posts a delayed
 * message, and msg_handler opens WelcomeActivity or MainActivity and then finishes this activity.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Control.PolicyDialog;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.util.SystemUtil;

public class LauncherActivity extends AppCompatActivity {

    private static final int MSG_WELCOME = 0x100;
    private static final int MSG_MAIN = 0x101;

    /**
     * Set only on the path where the policy is accepted during this launch, so only that launch
     * passes the check_permission extra to MainActivity.
     */
    private boolean mCheckPpermission = false;

    /**
     * Built with no Looper argument, so it uses the looper of the thread that constructs the
     * activity, the main thread, and the callback runs there.
     */
    private Handler msg_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case MSG_WELCOME:
                    startActivity(new Intent(LauncherActivity.this, WelcomeActivity.class));
                    finish();
                    break;
                case MSG_MAIN:

                    Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                    if (mCheckPpermission) {
                        intent.putExtra("check_permission", true);
                    }
                    startActivity(intent);

                    finish();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well after this
            // callback.
            return false;
        }
    });


    AskDialog askDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);

        // The test uses <=, so version code 17 itself is rejected too.
        if (SystemUtil.getSystemVersionCode() <= 17) {
            //加速器暂时不能在17上运行

            // 17-4.2.0
            showMsg(false, "温馨提示", "", "确定", "由于系统版本过低,加速器暂不支持。\r\n请升级至Android4.2以上", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    System.exit(0);
                }
            }, null);

        } else {

            if (ConfigManager.getIns().isAgreePrivalityPolicy()) {
                //已经同意过隐私协议
                startApp();
            } else {
                //第一次 弹出隐私协议
                PolicyDialog policyDialog = new PolicyDialog(this, new PolicyDialog.IPolicyResult() {
                    @Override
                    public void onPolicyResult(boolean isAgree) {
                        if (!isAgree) {
                            finish();
                            System.exit(0);
                        } else {
                            // Analytics starts only after the user has agreed, and before any
                            // screen change.
                            RocketApp.initSensorsDataAPI();

                            mCheckPpermission = true;

                            startApp();
                        }
                    }
                });
                // Neither an outside touch nor Back can dismiss it, so the flow continues only
                // through onPolicyResult.
                policyDialog.setCanceledOnTouchOutside(false);
                policyDialog.setCancelable(false);
                policyDialog.show();
            }
        }
    }

    /**
     * 启动应用
     */
    public void startApp() {
        // Both branches wait 50 ms through msg_handler instead of starting the activity directly.
        if (ConfigManager.getIns().isFirstStart()) {
            //进入欢迎页面
            msg_handler.sendEmptyMessageDelayed(MSG_WELCOME, 50);
        } else {
            msg_handler.sendEmptyMessageDelayed(MSG_MAIN, 50);
        }
    }

    /**
     * Reuses one AskDialog for the activity and creates it on the first call; each call overwrites
     * the title, texts and both listeners. A null or empty negativeText hides the negative button,
     * and notNoticeListener becomes its click handler.
     */
    void showMsg(boolean cancleble, String title, String negativeText, String positiveText, String msg, View.OnClickListener positiveListener, View.OnClickListener notNoticeListener) {
        if (askDialog == null) {
            askDialog = new AskDialog(this);
        }
        askDialog.setTitle(title);
        askDialog.setMessage(msg);
        if (TextUtils.isEmpty(negativeText)) {
            askDialog.showNegativeButton(false);
        } else {
            askDialog.setNegativeText(negativeText);
            askDialog.showNegativeButton(true);
        }

        askDialog.setCanceledOnTouchOutside(false);
        askDialog.setCancelable(false);

        askDialog.setPositiveText(positiveText);
        askDialog.setPositiveClickListener(positiveListener);
        askDialog.setNegativeClickListener(notNoticeListener);
        askDialog.show();
    }
}
