// Stand-in for the QQ Connect SDK's entry (com.tencent.tauth.Tencent): QQ sign-in, plain. With the
// QQ app (package com.tencent.mobileqq) installed, login() starts it for a result; without it,
// login() answers as when QQ cannot sign in: an error through the listener, on the main thread.
// The QQ app's answer comes back through the activity result: requestCode REQUEST_LOGIN,
// RESULT_OK and the JSON answer (openid, access_token, ...) in the extra KEY_RESPONSE.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 0x5151;
    public static final String KEY_RESPONSE = "key_response";
    public static final int ERROR_NOT_AVAILABLE = -1;
    public static final int ERROR_BAD_RESPONSE = -4;
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private static volatile boolean permissionGranted;

    private Tencent() {
    }

    /** Whether the user has agreed to the privacy policy; until then no sign-in starts. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static boolean isPermissionGranted() {
        return permissionGranted;
    }

    /** Null without an app id or context. */
    public static Tencent createInstance(String appId, Context context) {
        if (TextUtils.isEmpty(appId) || context == null) {
            return null;
        }
        return new Tencent();
    }

    /** Starts a QQ sign-in in the QQ app; returns 0 when it started, else ERROR_NOT_AVAILABLE after posting onError. */
    public int login(Activity activity, String scope, final IUiListener listener) {
        if (permissionGranted && isQQInstalled(activity)) {
            activity.startActivityForResult(new Intent(Intent.ACTION_MAIN).setPackage(QQ_PACKAGE).putExtra("scope", scope), REQUEST_LOGIN);
            return 0;
        }
        // Without the QQ app this ends in an error; the SDK itself falls back to a sign-in web
        // page.
        final UiError error = permissionGranted
                ? new UiError(ERROR_NOT_AVAILABLE, "QQ未安装", "no QQ app can sign in on this device")
                : new UiError(ERROR_NOT_AVAILABLE, "未同意隐私政策", "setIsPermissionGranted(true) was not called");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
        return ERROR_NOT_AVAILABLE;
    }

    private static boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands a sign-in result to the listener: onComplete with the answer as a JSONObject, onCancel
     * when there is none. False when the result is not a QQ sign-in.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        String answer = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(answer)) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(answer));
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_BAD_RESPONSE, "返回数据解析失败", answer));
        }
        return true;
    }
}
