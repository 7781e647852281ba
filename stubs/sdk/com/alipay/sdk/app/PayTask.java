// Stand-in for the Alipay SDK's payment call (com.alipay.sdk.app.PayTask): billing. There is no
// Alipay here, so every payment answers unpaid (the user cancelled) unless a test sets another
// answer through setAnswerForTest; nothing in the app or server calls it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile Map<String, String> answer;
    private static volatile String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /** Pays the signed order; blocks like the real call, so it runs off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // Answers at once with no payment screen; the SDK's payV2 returns only after the user
        // finishes or leaves its payment flow.
        lastOrderInfo = orderInfo;
        Map<String, String> result = new HashMap<>();
        Map<String, String> set = answer;
        if (set != null) {
            result.putAll(set);
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
            result.put("result", "");
        }
        return result;
    }

    /** For a test only: the answer later payments get (e.g. resultStatus 9000); null restores the unpaid answer. */
    public static void setAnswerForTest(Map<String, String> result) {
        answer = result == null ? null : new HashMap<>(result);
    }

    /** The order string of the last payment, or null. */
    public static String getLastOrderInfo() {
        return lastOrderInfo;
    }
}
