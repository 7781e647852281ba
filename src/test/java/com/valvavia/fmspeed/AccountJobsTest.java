/*
 * Drives the app's account flows end to end under Robolectric: phone, WeChat and QQ login, binding
 * a phone, the periodic login check, the account header, pausing billing, logout and account
 * deletion. Each test reaches the main screen's user tab through Host, taps real views by id, and
 * waits on the local test server, Host.server, whose recorded calls and issued SMS codes show
 * which requests went out with which parameters. The helpers at the end play the parts outside the
 * app: installing WeChat with its certificate, building WeChat's answer intent, granting VPN
 * consent and running the VPN service start. Results are read from the singletons UserDataManager,
 * ConfigManager and SpeedX, always after waiting for the replies that fill them.
 */
package com.valvavia.fmspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;
import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.SpeedModal.VpnModule;
import com.valvavia.fmspeed.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(AppRunner.class)
public class AccountJobsTest {

    /**
     * Tries to get a code before the agreement box is ticked, which must send nothing. Then it
     * logs in with a wrong code and then the right one. Last, it checks the phone and id on the
     * main, settings and pay screens.
     */
    @Test
    public void phoneLoginShowsTheUserOnTheAccountScreens() {
        MainActivity main = openUserTab();
        main.findViewById(R.id.user_pannel).performClick();
        Activity login = Host.next(main);
        String phone = "13800000023";
        ((EditText) login.findViewById(R.id.user_phone)).setText(phone);
        // The first tap comes while the box is unticked; the check after idle shows that no
        // sendLoginCode request reached the server.
        login.findViewById(R.id.get_user_authcode).performClick();
        Host.idle();
        assertEquals("请先阅读并同意《软件许可使用协议》和《隐私政策》", text(login, R.id.error_tip));
        assertTrue(calls("/api/mg/sendLoginCode", "mobile", phone).isEmpty());

        ((CheckBox) login.findViewById(R.id.checkbox_agree)).setChecked(true);
        login.findViewById(R.id.get_user_authcode).performClick();
        // The server keeps the code it would text, so a non-null code means the send request
        // arrived.
        Host.waitUntil(() -> Host.server.smsCode(phone) != null);
        String code = Host.server.smsCode(phone);
        ((EditText) login.findViewById(R.id.user_authcode)).setText(code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btn_login).performClick();
        // The verdict comes from an asynchronous reply, so the test waits for the tip to fill
        // before reading it.
        Host.waitUntil(() -> !text(login, R.id.error_tip).isEmpty());
        assertEquals("验证码错误", text(login, R.id.error_tip));
        assertFalse(UserDataManager.getIns().isLogin());

        ((EditText) login.findViewById(R.id.user_authcode)).setText(code);
        Host.idle();
        login.findViewById(R.id.btn_login).performClick();
        Host.waitUntil(login::isFinishing);
        // The screens show the server's user id without its first three characters, so
        // substring(3) gives the id the pay screen must show.
        String id = Host.server.userIdByPhone(phone).substring(3);
        assertEquals(phone, text(main, R.id.user_phone));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_info_pannel).getVisibility());
        Activity settings = Host.start(new Intent(main, SettingActivity.class));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.log_out_btn).getVisibility());
        Activity pay = Host.start(new Intent(main, PayActivity.class));
        assertEquals(phone, text(pay, R.id.user_phone));
        // The pay screen wraps the shown id as "(ID:" + id + ")".
        assertEquals("(ID:" + id + ")", text(pay, R.id.user_id));
    }

    /**
     * Refuses while WeChat is absent, then hands off to the WeChat app, handles a cancel answer,
     * and logs in on an OK answer.
     */
    @Test
    public void wechatLoginNeedsWechatAndItsAnswer() {
        MainActivity main = openUserTab();
        Activity login = Host.start(new Intent(main, LoginActivity.class));
        ((CheckBox) login.findViewById(R.id.checkbox_agree)).setChecked(true);
        login.findViewById(R.id.wx_login_pannel).performClick();
        assertEquals("请安装微信App", text(login, R.id.error_tip));

        // After installWechat the package manager reports WeChat with the certificate the OpenSDK
        // checks, so the second tap goes ahead.
        installWechat();
        Host.idle();
        login.findViewById(R.id.wx_login_pannel).performClick();
        assertEquals("", text(login, R.id.error_tip));
        // The hand-off starts an activity in WeChat's package; the shadow only records the intent,
        // so nothing runs there.
        assertEquals("com.tencent.mm", shadowOf(login).getNextStartedActivity().getComponent().getPackageName());
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancel answer arrives through WXEntryActivity as WeChat would send it. It must put the
        // cancel tip on the login screen and leave the user logged out.
        Host.start(fromWechat(WXEntryActivity.class, cancelled));
        Host.idle();
        assertEquals("已取消微信登录", text(login, R.id.error_tip));
        assertFalse(UserDataManager.getIns().isLogin());

        wechatAnswers(login, "wx-code-24");
        // For this WeChat path the thirdLogin request carries openType 2; the QQ test expects 4.
        assertEquals("2", lastCall("/api/mg/thirdLogin").get("openType"));
        // A WeChat user has no phone, so the header shows a name starting with 微信用户.
        assertTrue(text(main, R.id.user_phone).startsWith("微信用户"));
    }

    /**
     * QQ is installed with null package info, and the login screen asks it for a result. The test
     * feeds back the JSON answer that the Tencent SDK reads.
     */
    @Test
    public void qqLoginLogsTheQqUserIn() {
        MainActivity main = openUserTab();
        Host.install("com.tencent.mobileqq", null);
        Activity login = Host.start(new Intent(main, LoginActivity.class));
        ((CheckBox) login.findViewById(R.id.checkbox_agree)).setChecked(true);
        login.findViewById(R.id.qq_login_pannel).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", asked.intent.getPackage());
        // The openid qq-25 in this answer must travel to the server as thirdLogin's unionId.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"openid\":\"qq-25\",\"access_token\":\"t25\"}"));
        Host.waitUntil(login::isFinishing);
        assertEquals("qq-25", lastCall("/api/mg/thirdLogin").get("unionId"));
        assertEquals("4", lastCall("/api/mg/thirdLogin").get("openType"));
        assertTrue(UserDataManager.getIns().isLogin());
        // With no phone on a QQ account, the header's phone field holds getShowUserId.
        assertEquals(UserDataManager.getIns().getShowUserId(), text(main, R.id.user_phone));
    }

    @Test
    public void bindPhoneStoresThePhoneOfAWechatUser() {
        MainActivity main = openUserTab();
        String user = wechatLogin(main, "wx-code-26");
        main.findViewById(R.id.user_icon).performClick();
        Activity info = Host.next(main);
        TextView phoneRow = info.findViewById(R.id.user_phone).findViewById(R.id.item_text2);
        // A freshly logged-in WeChat user has no phone, so the phone row invites binding.
        assertEquals("点击绑定手机 >", phoneRow.getText().toString());
        info.findViewById(R.id.user_phone).performClick();
        Activity bind = Host.next(info);
        // On the bind screen the login button is hidden, leaving btn_bind as the action.
        assertEquals(View.GONE, bind.findViewById(R.id.btn_login).getVisibility());
        String phone = "13800000026";
        ((EditText) bind.findViewById(R.id.user_phone)).setText(phone);
        bind.findViewById(R.id.get_user_authcode).performClick();
        Host.waitUntil(() -> Host.server.smsCode(phone) != null);
        ((EditText) bind.findViewById(R.id.user_authcode)).setText(Host.server.smsCode(phone));
        bind.findViewById(R.id.btn_bind).performClick();
        Host.waitUntil(bind::isFinishing);
        // Binding attaches the phone to the existing WeChat account rather than making a new user:
        // the server now maps the phone to that same id.
        assertEquals(user, Host.server.userIdByPhone(phone));
        assertEquals(phone, UserDataManager.getIns().getUserPhone());
    }

    /**
     * A second login of the same phone elsewhere ends this session at the next scheduled login
     * check. The app then warns and offers the login screen.
     */
    @Test
    public void aLoginElsewhereLogsOutAtTheNextCheck() {
        MainActivity main = openUserTab();
        TestScheduler clock = new TestScheduler();
        // Routing the computation scheduler to a TestScheduler means the periodic check runs only
        // when the test moves this clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        String phone = "13800000027";
        String user = Host.login(phone);
        // triggerActions runs the tasks due at time zero, which gives the single check counted
        // below.
        clock.triggerActions();
        Host.waitUntil(() -> calls("/api/mg/checkLogin", "userId", user).size() == 1);
        assertTrue(UserDataManager.getIns().isLogin());

        // the same phone logs in on another device
        NetWorkPresenter other = new NetWorkPresenter(false);
        // A separate presenter plays the other device, going through the same code-then-login
        // requests against the server.
        other.getAuthCode(phone, (response, ext) -> { });
        Host.waitUntil(() -> Host.server.smsCode(phone) != null);
        other.Login(phone, Host.server.smsCode(phone), (response, ext) -> { });
        // The code disappearing from the server marks the other device's login as done before the
        // clock moves.
        Host.waitUntil(() -> Host.server.smsCode(phone) == null);

        // Three minutes of fake time let the next scheduled check run and see that the session was
        // replaced.
        clock.advanceTimeBy(3, TimeUnit.MINUTES);
        Host.waitUntil(() -> !UserDataManager.getIns().isLogin());
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("账户异常提醒", text(dialog, R.id.content_title));
        assertEquals("您的账号已在其他设备登录", text(dialog, R.id.content_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.unlogin_info_pannel).getVisibility());
        // The warning's positive button sends the user to LoginActivity.
        dialog.findViewById(R.id.positive_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Once the main screen is destroyed, moving the clock past the next check must send no further
     * checkLogin.
     */
    @Test
    public void aClosedMainScreenChecksTheLoginNoMore() {
        MainActivity main = openUserTab();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        String user = Host.login("13800000227");
        clock.triggerActions();
        Host.waitUntil(() -> calls("/api/mg/checkLogin", "userId", user).size() == 1);

        main.finish();
        // Drives the finished activity through destruction, which is where the periodic check has
        // to stop.
        AccelerationJobsTest.destroy(main);
        clock.advanceTimeBy(3, TimeUnit.MINUTES);
        // Gives any request a stray check might send time to reach the local server before
        // counting.
        settle();
        assertEquals(1, calls("/api/mg/checkLogin", "userId", user).size());
    }

    /**
     * At launch a WeChat user's token is refreshed with the stored refresh token, and the avatar
     * is fetched again.
     */
    @Test
    public void aWechatUserRefreshesTokenAndAvatarAtStart() {
        MainActivity main = openUserTab();
        wechatLogin(main, "wx-code-28");
        String refresh = ConfigManager.getIns().getWxRefreshToken();
        // Recording the userinfo count now means the later wait sees only calls made by the new
        // launch.
        int infos = Host.server.calls("/sns/userinfo").size();

        Activity launcher = Host.launch();
        // Lets the launcher's short start-up run before following it to the next activity.
        Host.idle(Duration.ofMillis(100));
        Host.next(launcher);
        Host.waitUntil(() -> Host.server.calls("/sns/userinfo").size() > infos);
        assertEquals(refresh, lastCall("/sns/oauth2/refresh_token").get("refresh_token"));
        String openid = lastCall("/sns/userinfo").get("openid");
        // The icon saved in ConfigManager must end with the avatar path built from the openid that
        // userinfo was asked for.
        Host.waitUntil(() -> ConfigManager.getIns().getUserIcon().endsWith("/img/wx/" + openid + ".png"));
    }

    /**
     * The header moves from no membership, to no time left, to an expiry date with a running
     * countdown. The user info rows must match.
     */
    @Test
    public void accountHeaderShowsStatusAndTimeLeft() {
        MainActivity main = openUserTab();
        String user = Host.login("13800000029");
        Host.waitUntil(() -> text(main, R.id.outof_date).equals("尚未开通会员"));

        // settle lets earlier replies land first, so they can't overwrite the state the server
        // change below brings.
        settle();
        // Crediting zero time makes the status read 时长不足 once the tab is reopened.
        Host.server.creditTime(user, 0, 30);
        reopenUserTab(main);
        Host.waitUntil(() -> text(main, R.id.outof_date).equals("时长不足"));

        settle();
        // Two hours is 2 × 3,600,000 = 7,200,000 ms.
        Host.server.creditTime(user, 2 * 3600_000L, 30);
        reopenUserTab(main);
        Host.waitUntil(() -> text(main, R.id.outof_date).startsWith("到期时间:"));
        // The expected expiry is userPeriodEnd formatted to the minute with the test's default
        // time zone.
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(UserDataManager.getIns().getUserPeriodEnd()));
        assertEquals("到期时间:" + expiry, text(main, R.id.outof_date));
        // Two hours credited, minus the seconds spent since, read as 01时59分 plus any seconds
        // 00–59. The first argument shows the actual text when the match fails.
        assertTrue(text(main, R.id.reset_time), text(main, R.id.reset_time).matches("剩余时长:01时59分[0-5]\\d秒"));

        main.findViewById(R.id.user_icon).performClick();
        Activity info = Host.next(main);
        // The info screen shows the same shortened id, substring(3), as the pay screen.
        assertEquals(user.substring(3), text(info.findViewById(R.id.user_id), R.id.item_text2));
        assertTrue(text(info.findViewById(R.id.user_reset_time), R.id.item_text2).matches("01时59分[0-5]\\d秒"));
        assertEquals(expiry, text(info.findViewById(R.id.uesrr_outof_date), R.id.item_text2));
    }

    /**
     * Pausing sends billingAction with action 1 and freezes the account; a second tap resumes it.
     * While a game is sped up, a third tap is refused with a dialog and sends nothing.
     */
    @Test
    public void billingPausesAndResumesButNotWhileSpeeding() {
        MainActivity main = openUserTab();
        String user = Host.login("13800000030");
        Host.server.creditTime(user, 3600_000L, 30);
        reopenUserTab(main);
        Host.waitUntil(() -> text(main, R.id.time_status).equals("时长暂停"));
        // Waits out the one-second tap guard, so the pause tap is not swallowed.
        settle();
        main.findViewById(R.id.time_status).performClick();
        Host.waitUntil(() -> "暂停时长成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("1", calls("/api/mg/billingAction", "userId", user).get(0).get("action"));
        assertTrue(UserDataManager.getIns().isFrozen());
        // One second of idle time lets the button change to 开始计时 after the pause.
        Host.idle(Duration.ofSeconds(1));
        assertEquals("开始计时", text(main, R.id.time_status));

        main.findViewById(R.id.time_status).performClick();
        Host.waitUntil(() -> "开始时长成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(UserDataManager.getIns().isFrozen());

        speedUp();
        main.findViewById(R.id.time_status).performClick();
        Host.idle();
        assertNotNull(dialogWith("当前有游戏正在加速，无法暂停时长"));
        // Only the pause and the resume reached the server; the refused tap added no third call.
        assertEquals(2, calls("/api/mg/billingAction", "userId", user).size());
    }

    @Test
    public void logoutFromSettingsOrAskingFirstWhileSpeeding() {
        MainActivity main = openUserTab();
        Host.login("13800000031");
        // the login's account check brings the ticket; a reply landing after the logout would leave it to the next user
        Host.waitUntil(() -> !UserDataManager.getIns().getUserTicket().isEmpty());
        Activity settings = Host.start(new Intent(main, SettingActivity.class));
        settings.findViewById(R.id.log_out_btn).performClick();
        // The settings screen finishes at once on the tap, while the login state flips only after
        // idle.
        assertTrue(settings.isFinishing());
        Host.idle();
        assertFalse(UserDataManager.getIns().isLogin());
        assertEquals(View.VISIBLE, main.findViewById(R.id.unlogin_info_pannel).getVisibility());

        Host.login("13800000131");
        // While a game is sped up, logout from the info screen asks first.
        speedUp();
        Activity info = Host.start(new Intent(main, UserInfoActivity.class));
        info.findViewById(R.id.log_out_btn).performClick();
        Dialog ask = dialogWith("游戏正在加速，如果此时退出可能导致游戏中断，是否退出?");
        // The question alone must not log the user out; only the positive answer does.
        assertTrue(UserDataManager.getIns().isLogin());
        Host.idle();
        ask.findViewById(R.id.positive_btn).performClick();
        assertTrue(info.isFinishing());
        assertFalse(UserDataManager.getIns().isLogin());
        // A confirmed logout while speeding also sends VpnModule a stop request.
        Host.waitUntil(() -> vpnRequest("stop") != null);
    }

    /**
     * Deletion shows two warnings, then asks the server with isSure 0, which reports the unused
     * time. A final confirm with isSure 1 deletes the account.
     */
    @Test
    public void deleteAccountWarnsTwiceThenAboutTimeLeft() {
        MainActivity main = openUserTab();
        String phone = "13800000032";
        String user = Host.login(phone);
        // One hour credited, so the server has unused time to report.
        Host.server.creditTime(user, 3600_000L, 30);
        Activity settings = Host.start(new Intent(main, SettingActivity.class));
        settings.findViewById(R.id.about_version).performClick();
        Activity about = Host.next(settings);
        about.findViewById(R.id.account_safe).performClick();
        Activity safe = Host.next(about);
        safe.findViewById(R.id.unregister_account).performClick();
        assertEquals("重要提示", text(ShadowDialog.getLatestDialog(), R.id.content_title));
        // As the test drives them, both warnings advance on their negative button.
        pressNegative();
        assertEquals("注销确认", text(ShadowDialog.getLatestDialog(), R.id.content_title));
        pressNegative();
        Host.waitUntil(() -> calls("/api/mg/cancelAccount", "userId", user).size() == 1);
        // the loading dialog stands while the request runs
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AskDialog && text(ShadowDialog.getLatestDialog(), R.id.content_text).contains("未使用"));
        // (?s) lets .* span the message's line breaks. One hour minus the seconds elapsed reads
        // 59分 plus 00–59 seconds.
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.content_text).matches("(?s).*有加速时长59分[0-5]\\d秒未使用.*"));
        // The first request, with isSure 0, only asks; the user stays logged in.
        assertEquals("0", calls("/api/mg/cancelAccount", "userId", user).get(0).get("isSure"));
        assertTrue(UserDataManager.getIns().isLogin());
        // The negative button on the time-left dialog confirms, and a second request with isSure 1
        // follows.
        pressNegative();
        Host.waitUntil(() -> !UserDataManager.getIns().isLogin());
        Host.idle();
        assertEquals("1", calls("/api/mg/cancelAccount", "userId", user).get(1).get("isSure"));
        assertEquals("账户注销成功", text(ShadowDialog.getLatestDialog(), R.id.content_text));
        // After deletion the server no longer maps the phone to any user.
        assertNull(Host.server.userIdByPhone(phone));
    }

    @Test
    public void aNewLoginUploadsALoginRecord() {
        openUserTab();
        String user = Host.login("13800000033");
        Host.waitUntil(() -> !calls("/uploadRecord", "userId", user).isEmpty());
        assertEquals("login", calls("/uploadRecord", "userId", user).get(0).get("type"));
    }

    /** The calls the server received on a path whose parameter key had the value. */
    static List<Map<String, String>> calls(String path, String key, String value) {
        // value.equals copes with calls that lack the key. The list keeps the order
        // Host.server.calls gives, which the tests read as oldest first.
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> call : Host.server.calls(path)) {
            if (value.equals(call.get(key))) found.add(call);
        }
        return found;
    }

    /**
     * With no call recorded on the path, all.get(-1) throws IndexOutOfBoundsException and fails
     * the test.
     */
    static Map<String, String> lastCall(String path) {
        List<Map<String, String>> all = Host.server.calls(path);
        return all.get(all.size() - 1);
    }

    /**
     * Host.main gives the main screen; idle lets the user tab load before the caller reads it.
     */
    static MainActivity openUserTab() {
        MainActivity main = Host.main();
        main.findViewById(R.id.tab_user).performClick();
        Host.idle();
        return main;
    }

    /** Leaves the 我的 tab and comes back, which refreshes the account. */
    static void reopenUserTab(MainActivity main) {
        main.findViewById(R.id.tab_game).performClick();
        Host.idle();
        main.findViewById(R.id.tab_user).performClick();
        Host.idle();
    }

    /** Lets the replies to requests already made arrive (the server is local), and a second tap pass the controls' one-second guard. */
    static void settle() {
        // Just over the one-second tap guard. It waits on the wall clock rather than the looper,
        // since replies come over the network from the local server.
        long until = System.currentTimeMillis() + 1100;
        Host.waitUntil(() -> System.currentTimeMillis() > until);
    }

    /**
     * Idling first makes the latest dialog the one just shown; idling after runs its button's
     * action.
     */
    static void pressNegative() {
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();
        Host.idle();
    }

    /** Logs a WeChat user in through LoginActivity, WeChat installed and answering with the code; returns the user id. */
    static String wechatLogin(Activity from, String code) {
        installWechat();
        Activity login = Host.start(new Intent(from, LoginActivity.class));
        ((CheckBox) login.findViewById(R.id.checkbox_agree)).setChecked(true);
        login.findViewById(R.id.wx_login_pannel).performClick();
        wechatAnswers(login, code);
        return UserDataManager.getIns().getUserId();
    }

    /**
     * Builds an OK SendAuth answer with the given code and the state "login". It delivers the
     * answer through WXEntryActivity and returns once the login screen finishes.
     */
    static void wechatAnswers(Activity login, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "login";
        Host.start(fromWechat(WXEntryActivity.class, resp));
        Host.waitUntil(login::isFinishing);
    }

    /**
     * The PackageInfo carries a signature built from WECHAT_CERT, so the OpenSDK's signature check
     * passes. It is registered through the shadow package manager.
     */
    static void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        // where WeChat takes pay requests, which the OpenSDK reads from its manifest
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntryActivity");
        shadowOf(Host.app().getPackageManager()).installPackage(wechat);
    }

    /** The intent the WeChat app sends an entry activity with its answer, as the OpenSDK's channel builds it. */
    static Intent fromWechat(Class<?> entry, BaseResp resp) {
        // toBundle writes the answer's fields into extras that the entry activity reads back.
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        // The same version and package go both into the extras and into the checksum call, so they
        // must be changed together.
        int version = 638058496;
        return new Intent(Host.app(), entry).putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, version, "com.tencent.mm"));
    }

    /** Speeds up the free game 1002 from its speed page, doing the host's part: VPN consent and running the service start. */
    static void speedUp() {
        // Counts line requests first, so the wait below sees only this run's.
        int lines = Host.server.calls("/openapi/speedup/v4/getVpnLine.do").size();
        Activity speeding = Host.start(new Intent(Host.app(), SpeedingActivity.class).putExtra("gameId", 1002));
        // A one-element array, because the lambda can't assign a local variable.
        Intent[] consent = new Intent[1];
        Host.waitUntil(() -> Host.server.calls("/openapi/speedup/v4/getVpnLine.do").size() > lines); // after pinging the lines
        Host.waitUntil(() -> {
            ShadowActivity.IntentForResult asked = shadowOf(speeding).getNextStartedActivityForResult();
            // The consent request is taken as the started-for-result intent that filterEquals a
            // blank Intent. That means no action, data, type, component, package or categories;
            // other started intents are passed over.
            if (asked != null && asked.intent.filterEquals(new Intent())) consent[0] = asked.intent;
            return consent[0] != null;
        });
        // RESULT_OK grants consent, after which the app starts VpnModule with the start action.
        shadowOf(speeding).receiveResult(consent[0], Activity.RESULT_OK, null);
        Host.waitUntil(() -> vpnRequest("start") != null);
        // Robolectric records service starts without running them, so the test calls
        // onStartCommand itself with flags 0 and startId 1.
        vpnModule().onStartCommand(vpnRequest("start"), 0, 1);
        Host.waitUntil(() -> SpeedX.getIns().getSpeedControl().IsSpeeding());
        Host.idle();
    }

    /** The last request the app started VpnModule with, of the given action. */
    static Intent vpnRequest(String action) {
        Intent last = null;
        // Scans every recorded service start and keeps the last match; the result is null if none
        // matches.
        for (Intent i : shadowOf((Application) Host.app()).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(VpnModule.class.getName()) && action.equals(i.getAction())) last = i;
        }
        return last;
    }

    /** The VpnModule instance the app bound (a second binding reaches the same instance). */
    static VpnModule vpnModule() {
        VpnModule[] module = new VpnModule[1];
        // BIND_AUTO_CREATE creates the service if needed, and the binder is cast to
        // VpnModuleBinder to reach the module.
        Host.app().bindService(new Intent(Host.app(), VpnModule.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                module[0] = ((VpnModule.VpnModuleBinder) binder).getVpnMoudle();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback arrives through the looper, so the test waits for it before
        // returning.
        Host.waitUntil(() -> module[0] != null);
        return module[0];
    }

    /** The showing dialog with this message, or null. */
    static Dialog dialogWith(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Skips hidden dialogs and those without a content_text view, and returns the first
            // match in shown order.
            if (d.isShowing() && d.findViewById(R.id.content_text) != null && message.equals(text(d, R.id.content_text))) return d;
        }
        return null;
    }

    static String text(Activity a, int id) {
        // Searches from the activity's content view. A missing id throws NullPointerException, and
        // a view that isn't a TextView throws ClassCastException.
        return text(a.findViewById(android.R.id.content), id);
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The WeChat app's public signing certificate, which the OpenSDK checks. */
    static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
}
