/*
 * Account-deletion screen whose one bound button starts deleting the account. A user who is not
 * logged in is sent to LoginActivity. A logged-in user confirms through two dialogs, and then
 * unRegisterUser(false) sends the request through NetWorkPresenter behind a loading dialog. The
 * response listener logs the user out on success. On a refusal that carries a data object, it
 * shows a warning with the remaining service time highlighted, and choosing to proceed sends the
 * request again with true. The three showTipDlg overloads all end in one AskDialog builder.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Control.LoadingDialog;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;

import java.util.Map;

import org.json.JSONObject;

public class SafeActivity extends AppCompatActivity implements LoadingDialog.ILoadingTimeoutListener {

    private NetWorkPresenter mPresenter = null;
    LoadingDialog mLoadingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_safe);
        // Runs after setContentView so the generated binding can find unregister_account and route
        // its clicks to OnClick.
        ButterKnife.bind(this);

        mPresenter = new NetWorkPresenter(true);
        mLoadingDlg = new LoadingDialog(this, "", this);

    }

    /**
     * Package-private rather than private so SafeActivity_ViewBinding can call it.
     */
    @OnClick({R.id.unregister_account})
    void OnClick(final View view){
        if(view.getId() == R.id.unregister_account){
            if(!UserDataManager.getIns().isLogin()){
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
            else{
                // In both confirmation dialogs the positive button ("keep using") has no listener,
                // and the deletion step sits on the negative button.
                showTipDlg("重要提示", "账号一旦注销将不可恢复，账户内已有数据将永久删除，剩余时长将会清零，且注销后不可退款。是否确认注销账号？", Gravity.LEFT,  "继续使用", "注销账户", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showTipDlg("注销确认", "账号注销后，15天内将无法登录和重新注册，该帐号绑定的手机号及第三方帐号将会解除绑定，且注销后不可恢复。是否确认注销账号？", Gravity.LEFT,  "继续使用", "确认注销", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The first request passes false; only the remaining-time warning
                                // in onUnRegisterListener resends with true.
                                unRegisterUser(false);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Phone logins authenticate with the stored auth code. Otherwise, when a unionid is present,
     * the device id is sent instead.
     */
    private void unRegisterUser(boolean isDirectlyCancel){
        if(UserDataManager.getIns().isLogin()){
            // 注销账号
            showLoading("正在注销账户...");

            if(UserDataManager.getIns().getLoginType() == UserDataManager.LoginType.LOGIN_TYPE_PHONE){
                mPresenter.UnRegister(UserDataManager.getIns().getUserAuthCode(), UserDataManager.getIns().getUserId(), isDirectlyCancel, onUnRegisterListener);
            }
            else if (!TextUtils.isEmpty(ConfigManager.getIns().getUnionid())){
                mPresenter.UnRegister(ConfigManager.getIns().getDeviceId(), UserDataManager.getIns().getUserId(), isDirectlyCancel, onUnRegisterListener);
            }
        }
        else{
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Expects JSON with a boolean "result", a string "message" and, on some refusals, a "data"
     * object holding "restSecond".
     */
    private INetWork.INetWorkListener onUnRegisterListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> ext) {
            Log.i("kcc", "onUnRegisterListener->" + response);

            // Dismissed before parsing so the loading dialog also goes away when parsing throws.
            dismissLoading();

            try {
                JSONObject result = new JSONObject(response);

                boolean bResult = result.getBoolean("result");
                String sMessage = result.getString("message");
                if(bResult){

                    // Local logout happens before the success dialog; confirming that dialog
                    // closes this screen.
                    UserDataManager.getIns().logout();

                    showTipDlg("", "账户注销成功", "确定", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, null);
                }
                else{

                    JSONObject resultData = null;
                    try {
                        // getJSONObject throws when "data" is missing or not an object; the catch
                        // leaves resultData null, so only the server message is shown.
                        resultData = result.getJSONObject("data");
                    }
                    catch (Exception ignored){
                    }

                    if(null == resultData){
                        showTipDlg("", sMessage, "确定", "",  null, null);
                    }
                    else{
                        long restSecond = resultData.getLong("restSecond");
                        // Splits seconds into days, hours, minutes and seconds. For example, 93784
                        // gives h=26, m=(93784-93600)/60=3, then d=1 and h=2, with 93784%60=4
                        // seconds, so the text is "1天02时03分04秒".
                        long h = (restSecond / 3600);

                        long m  = (restSecond - h * 3600)/60;

                        long d = h / 24;
                        h = h - 24 * d;

                        String leftTimeText = "";

                        // Leading units are dropped while they and every larger unit are zero, so
                        // 5 seconds alone prints as "05秒"; the seconds part is always present.
                        if(d > 0){
                            leftTimeText += String.format("%d天", d);
                        }

                        if(d > 0 || h > 0){
                            leftTimeText += String.format("%02d时", h);
                        }

                        if(d > 0 || h > 0 || m > 0){
                            leftTimeText += String.format("%02d分", m);
                        }
                        leftTimeText += String.format("%02d秒", restSecond % 60);

                        String showMessage;
                        // Text to paint red in the message. Each entry marks only its first
                        // occurrence, and the time text only appears when restSecond > 0.
                        String[] strings = {"火箭加速器", leftTimeText};
                        if(restSecond > 0){
                            showMessage = String.format("您的账号在示例科技的火箭加速器中有加速时长%s未使用。风喵加速器账号注销后会导致示例科技旗下火箭加速器的账号同时被注销，15天内将无法登录和重新注册，该帐号绑定的手机号及第三方帐号将会解除绑定，且注销后不可恢复。是否确认注销账号？", leftTimeText);
                        }
                        else{
                            showMessage = "风喵加速器账号注销后会导致示例科技旗下火箭加速器的账号同时被注销，15天内将无法登录和重新注册，该帐号绑定的手机号及第三方帐号将会解除绑定，且注销后不可恢复。是否确认注销账号？";
                        }
                        // Choosing the negative button resends the request with isDirectlyCancel
                        // set to true.
                        showTipDlg("重要提示", showMessage, strings, "继续使用", "仍要注销", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                unRegisterUser(true);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showTipDlg("", "账户注销异常:" + e.toString(), "确定", "",  null, null);
            }
        }
    };

    private void showLoading(String title){
        mLoadingDlg.setTitle(title);
        mLoadingDlg.show();
    }

    private void dismissLoading(){
        if(mLoadingDlg.isShowing()){
            mLoadingDlg.dismiss();
        }
    }
    /**
     * Required by ILoadingTimeoutListener; a timeout has no effect here.
     */
    @Override
    public void onLoadingTimeout() {
    }

    /**
     * Plain-text variant with the message centred.
     */
    private void showTipDlg(String title, String msg, String positiveText, String negativeText, View.OnClickListener commitListener, View.OnClickListener negListener) {

        showTipDlg(title, msg, Gravity.CENTER, positiveText, negativeText, commitListener, negListener);
    }

    /**
     * Colours the first occurrence of each item red without an underline. The spans are clickable
     * but their click does nothing. Items not found in msg are skipped, and the message is
     * left-aligned.
     */
    private void showTipDlg(String title, String msg, String[] hightLightItems, String positiveText, String negativeText, View.OnClickListener commitListener, View.OnClickListener negListener) {

        SpannableStringBuilder msgSpan = new SpannableStringBuilder(msg);

        for(int i = 0; i < hightLightItems.length; i++){

            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.parseColor("#ff0000"));
                    ds.setUnderlineText(false);    //去掉下划线
                }
            };
            int start = msg.indexOf(hightLightItems[i]);
            if (start >= 0 && start < msg.length())
                msgSpan.setSpan(span, start, start + hightLightItems[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        showTipDlg(title, msgSpan, Gravity.LEFT, positiveText, negativeText, commitListener, negListener);
    }

    /**
     * negativeText must be non-null: an empty string hides the negative button instead of
     * labelling it. Listeners are only attached when non-null, and touching outside does not
     * dismiss the dialog.
     */
    private void showTipDlg(String title, CharSequence msg, Integer gravity, String positiveText, String negativeText, View.OnClickListener commitListener, View.OnClickListener negListener) {

        AskDialog dialog = new AskDialog(this);
        dialog.setCanceledOnTouchOutside(false);

        if(negativeText.isEmpty()){
            dialog.showNegativeButton(false);
        }
        else{
            dialog.setNegativeText(negativeText);
        }
        dialog.setTitle(title);
        dialog.setPositiveText(positiveText);
        if(null != negListener){
            dialog.setNegativeClickListener(negListener);
        }
        if(null != commitListener){
            dialog.setPositiveClickListener(commitListener);
        }

        dialog.setMessage(msg, gravity);
        dialog.show();
    }

}
