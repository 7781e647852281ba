/*
 * Runs one Alipay payment for an already signed order string and returns the result map on the
 * main thread. Pay builds a single-shot Observable whose work runs on the io scheduler. It then
 * delivers that one value to the callback after switching to the Android main thread.
 */
package com.valvavia.fmspeed.AliPay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝支付：用服务器签好的订单串调用 SDK 的 payV2（耗时操作，放在子线程），结果在主线程回调。
 * 结果里的 resultStatus：9000 成功，8000/6004 处理中，其他为失败；SDK 出错时回调空的结果。
 */
public class AliPayModal {

    public interface iPayResult {
        void OnPayResult(Map<String, String> result);
    }

    public static void Pay(final Activity activity, final String orderString, final iPayResult callback) {
        Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, String>> emitter) throws Exception {
                // Stays null if building the PayTask or payV2 throws, so the emit below still
                // runs.
                Map<String, String> result = null;
                try {
                    PayTask payTask = new PayTask(activity);
                    result = payTask.payV2(orderString, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Always emits a non-null map, because RxJava 2 rejects null values; an empty map
                // is how an SDK failure reaches the callback.
                emitter.onNext(result == null ? new HashMap<String, String>() : result);
                emitter.onComplete();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Map<String, String>>() {
            @Override
            public void accept(Map<String, String> result) throws Exception {
                // A null callback is allowed: the payment still runs and its result is dropped.
                if (callback != null) {
                    callback.OnPayResult(result);
                }
            }
        });
    }
}
