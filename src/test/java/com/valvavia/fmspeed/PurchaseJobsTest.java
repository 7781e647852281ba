/*
 * Covers buying time, redeeming codes and the user page's ads against the shared backend. Payment
 * answers are scripted: PayTask.setAnswerForTest fixes Alipay's result map and is set back to null
 * afterwards, and WeChat replies arrive by starting WXPayEntryActivity with a PayResp. Outcomes
 * are read from dialogs found by their text, from backend calls the server recorded, and from the
 * pay screen's labels. The helpers at the end open the PayDialog, pick WeChat, wait for a new
 * order without running the main thread, and search a view tree for a text.
 */
package com.valvavia.fmspeed;

import static com.valvavia.fmspeed.AccountJobsTest.dialogWith;
import static com.valvavia.fmspeed.AccountJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valvavia.fmspeed.AndroidJS.AndroidJS;
import com.valvavia.fmspeed.Control.PayDialog;
import com.valvavia.fmspeed.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(AppRunner.class)
public class PurchaseJobsTest {

    @Test
    public void buyAPlanWithAlipay() {
        MainActivity main = AccountJobsTest.openUserTab();
        main.findViewById(R.id.vip_charge).performClick();
        // Without a login, the charge button opens LoginActivity; consuming that intent here
        // leaves Host.next below to find only the pay screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String user = Host.login("13800000034");
        AccountJobsTest.settle();
        main.findViewById(R.id.vip_charge).performClick();
        Activity pay = Host.next(main);
        assertTrue(pay instanceof PayActivity);
        RecyclerView grid = pay.findViewById(R.id.producet_list);
        Host.waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        Host.idle();
        // The first product is selected at the start. Its hourly price is fee over hours: 6 for
        // the 10-hour plan bought below gives 0.600, shown to three decimals.
        assertEquals("6", text(pay, R.id.pay_fee));
        assertEquals("小时卡", text(grid.getChildAt(0), R.id.produce_name));
        assertEquals("折合￥0.600/小时", text(grid.getChildAt(0), R.id.produce_hour_price));

        PayDialog dialog = openPayDialog(pay);
        // There is only one pay way because WeChat is not installed here; with installWechat the
        // list holds two.
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.pay_way_list)).getAdapter().getItemCount());
        dialog.findViewById(R.id.pay_btn).performClick();
        // With no scripted answer, the Alipay payment ends in the cancel dialog.
        Host.waitUntil(() -> dialogWith("用户取消付款") != null);
        // The backend records each order call, and payType 22 marks this Alipay order; the WeChat
        // test expects 21.
        assertEquals("22", AccountJobsTest.calls("/api/mg/order", "userId", user).get(0).get("payType"));
        assertEquals("尚未开通会员", text(pay, R.id.outof_date));

        PayTask.setAnswerForTest(Collections.singletonMap("resultStatus", "9000"));
        dialogWith("用户取消付款").findViewById(R.id.positive_btn).performClick();
        Host.idle();
        // Keeps the cancelled order's id so awaitOrder can tell the new order apart from it.
        String unpaid = Host.server.lastOrderId(user);
        openPayDialog(pay).findViewById(R.id.pay_btn).performClick();
        // Alipay marks the order paid before it answers: hold the app's main thread until the order exists
        String order = awaitOrder(user, unpaid);
        // Marked paid before the main thread runs again, so the app's check on the order finds it
        // paid.
        Host.server.markOrderPaid(order);
        Host.waitUntil(() -> dialogWith("支付成功") != null);
        // Either reading is accepted because real seconds pass: ten fresh hours show 10时00分00秒, or
        // 09时59分 once a second has gone.
        Host.waitUntil(() -> text(pay, R.id.reset_time).startsWith("剩余时长:09时59分")
                || text(pay, R.id.reset_time).equals("剩余时长:10时00分00秒"));
        assertTrue(text(pay, R.id.outof_date).startsWith("到期时间:"));
        // Reset so that later payments get the default answer again.
        PayTask.setAnswerForTest(null);

        // leaving the screen ends its refresh of the time left
        pay.finish();
        AccelerationJobsTest.destroy(pay);
        // After destroy, the handler that refreshes the time left holds no pending message with
        // this what code.
        assertFalse(((Handler) ReflectionHelpers.getField(pay, "timer_msg_handler")).hasMessages(12289));
    }

    @Test
    public void wechatPayShowsEachAnswerOrTimesOut() {
        AccountJobsTest.openUserTab();
        AccountJobsTest.installWechat();
        String user = Host.login("13800000134");
        Activity pay = Host.start(new Intent(Host.app(), PayActivity.class));
        Host.waitUntil(() -> ((RecyclerView) pay.findViewById(R.id.producet_list)).getAdapter().getItemCount() == 3);

        // answers[i] is the errCode that WeChat returns, and shown[i] is the dialog expected for
        // it: 0 gives 支付成功, -2 gives 取消付款, -1 gives 参数错误.
        String[] shown = {"支付成功", "取消付款", "参数错误"};
        int[] answers = {0, -2, -1};
        for (int i = 0; i < answers.length; i++) {
            payWithWechat(pay);
            PayResp resp = new PayResp();
            resp.errCode = answers[i];
            // The reply comes in as a started WXPayEntryActivity, the way WeChat would deliver it.
            Host.start(AccountJobsTest.fromWechat(WXPayEntryActivity.class, resp));
            Host.idle();
            assertNotNull(shown[i], dialogWith(shown[i]));
        }
        assertEquals("21", AccountJobsTest.calls("/api/mg/order", "userId", user).get(0).get("payType"));

        payWithWechat(pay);
        // With no reply, 61 seconds of looper time brings up the timeout dialog.
        Host.idle(Duration.ofSeconds(61));
        assertNotNull(dialogWith("支付超时"));
    }

    @Test
    public void emptyProductListAndAFailedPayment() {
        AccountJobsTest.openUserTab();
        Host.login("13800000234");
        Host.server.offerProducts(false);
        Activity empty = Host.start(new Intent(Host.app(), PayActivity.class));
        Host.waitUntil(() -> "获取商品列表为空，暂不支持购买".equals(ShadowToast.getTextOfLatestToast()));
        // Products are offered again, but this screen has already loaded an empty list, so tapping
        // pay opens no PayDialog.
        Host.server.offerProducts(true);
        empty.findViewById(R.id.pay_btn).performClick();
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof PayDialog);

        PayTask.setAnswerForTest(Collections.singletonMap("resultStatus", "4000"));
        // A new PayActivity loads the products again, this time with the failing Alipay answer
        // scripted.
        Activity pay = Host.start(new Intent(Host.app(), PayActivity.class));
        Host.waitUntil(() -> ((RecyclerView) pay.findViewById(R.id.producet_list)).getAdapter().getItemCount() == 3);
        openPayDialog(pay).findViewById(R.id.pay_btn).performClick();
        Host.waitUntil(() -> dialogWith("订单支付失败") != null);
        PayTask.setAnswerForTest(null);
    }

    @Test
    public void redeemACode() {
        AccountJobsTest.openUserTab();
        Host.login("13800000035");
        Activity pay = Host.start(new Intent(Host.app(), PayActivity.class));
        pay.findViewById(R.id.charge_activity).performClick();
        Activity convert = Host.next(pay);
        View redeem = withText(convert.findViewById(android.R.id.content), "兑换");

        ((EditText) convert.findViewById(R.id.key_code)).setText("AB12CD34EF56");
        redeem.performClick();
        // The check happens at once, with no wait, so a code without dashes is rejected before
        // anything is sent.
        assertEquals("兑换码格式不对:xxxx-xxxx-xxxx", text(convert, R.id.err_tip_text));

        ((EditText) convert.findViewById(R.id.key_code)).setText("AB12-cd34-EF56");
        redeem.performClick();
        Host.waitUntil(() -> !text(convert, R.id.err_tip_text).isEmpty());
        assertEquals("兑换失败:兑换码无效", text(convert, R.id.err_tip_text));

        Host.server.registerRedeemCode("QW12-er34-TY56", 3600_000L, 30);
        ((EditText) convert.findViewById(R.id.key_code)).setText("QW12-er34-TY56");
        redeem.performClick();
        Host.waitUntil(() -> !text(convert, R.id.err_tip_text).isEmpty());
        assertEquals("兑换成功", text(convert, R.id.err_tip_text));
        // 3 600 000 ms is one hour, so the time left reads 01时00分00秒 or, seconds later, 00时59分xx秒;
        // the message argument shows the actual text on failure.
        assertTrue(text(pay, R.id.reset_time), text(pay, R.id.reset_time).matches("剩余时长:00时59分[0-5]\\d秒|剩余时长:01时00分00秒"));
    }

    @Test
    public void appMenuDrivesTheAdPageBannerAndDot() {
        MainActivity main = AccountJobsTest.openUserTab();
        WebView page = userFragment(main).getView().findViewById(R.id.web_view);
        // Waits until the web view has loaded the menu page from the backend's base URL.
        Host.waitUntil(() -> (Host.server.baseUrl() + "/web/menu.html").equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.charge_ad).getVisibility());
        CatalogueJobsTest.pageLoads(page, false, false);  // the page loads, but one of its images fails
        assertEquals(View.VISIBLE, page.getVisibility());
        View dot = main.findViewById(R.id.tab_user).findViewById(R.id.dot_img);
        assertEquals(View.INVISIBLE, dot.getVisibility());

        // the page asks for the red dot through the JS bridge
        ((AndroidJS) shadowOf(page).getJavascriptInterface("AndroidJS"))
                .doAsyncData("{\"callback\":\"cb\",\"data\":{\"type\":\"show_dot\",\"content\":{\"show\":\"1\"}}}");
        // Runs any main-thread work the bridge call queued before the dot is checked.
        Host.idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
    }

    @Test
    public void aGameRowsAdOpensItsPage() {
        Host.install("com.example.hyxd", null);
        MainActivity main = Host.main();
        main.findViewById(R.id.tab_speed).performClick();
        Host.idle();
        View ad = withText(main.findViewById(android.R.id.content), "官网");
        ((View) ad.getParent()).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Host.server.baseUrl() + "/web/hyxd.html", web.getStringExtra("url"));
    }

    private static UserFragment userFragment(MainActivity main) {
        // Returns null if no UserFragment is attached; the caller then fails on getView.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserFragment) return (UserFragment) f;
        }
        return null;
    }

    private static PayDialog openPayDialog(Activity pay) {
        // Runs pending work first so the product list is ready when pay is tapped; the second idle
        // lets the dialog show.
        Host.idle();
        pay.findViewById(R.id.pay_btn).performClick();
        Host.idle();
        // Throws ClassCastException if the latest dialog is not a PayDialog.
        return (PayDialog) ShadowDialog.getLatestDialog();
    }

    private static void payWithWechat(Activity pay) {
        Host.idle();
        // Dismisses result dialogs left from the previous round, so the next dialogWith finds this
        // round's dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !(d instanceof PayDialog)) d.dismiss();
        }
        PayDialog dialog = openPayDialog(pay);
        RecyclerView ways = dialog.findViewById(R.id.pay_way_list);
        assertEquals(2, ways.getAdapter().getItemCount());
        // Child 1 is the second pay way, which the tests treat as WeChat.
        ways.getChildAt(1).performClick();
        dialog.findViewById(R.id.pay_btn).performClick();
        // A one-slot array lets the lambda keep the intent; each poll consumes the recorded start.
        Intent[] wechat = new Intent[1];
        Host.waitUntil(() -> (wechat[0] = shadowOf(pay).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", wechat[0].getComponent().getPackageName());
    }

    /** Waits, without running the app's main thread, for the user's next order after {@code previous}. */
    private static String awaitOrder(String user, String previous) {
        // Only the server is polled, with real sleeps; Host.waitUntil would run the main thread
        // and let the app check the payment before markOrderPaid.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String order = Host.server.lastOrderId(user);
            if (order != null && !order.equals(previous)) return order;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no order");
    }

    /** The view under root showing exactly this text. */
    private static View withText(View root, String text) {
        // Depth-first in child order: returns the first exact match, or null if there is none.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
