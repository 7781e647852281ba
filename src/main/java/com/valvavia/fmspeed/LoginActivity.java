/*
 * Drives three sign-in paths, each ending in a NetWorkPresenter call whose listener passes the raw
 * response to a HandleResponse method and finishes the activity on success. Phone login first
 * validates the number with checkValid, then requests a code and starts a 60-second countdown on
 * msg_handler. WeChat login goes from the SDK auth code through an access-token request and a
 * user-info request to thirdLogin. QQ login gets its openid from the Tencent SDK via
 * onActivityResult and goes straight to thirdLogin. The m-prefixed fields carry values between
 * these asynchronous steps. Requests that show mLoadingDlg dismiss it when their final answer
 * arrives.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.valvavia.fmspeed.Control.LoadingDialog;
import com.valvavia.fmspeed.Control.TitleBar;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.ResponseModal.HandleResponse;
import com.valvavia.fmspeed.wxapi.WXOpResult;
import com.valvavia.fmspeed.wxapi.WxpayModule;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 登录界面：手机号加短信验证码、微信、QQ 三种登录。以 isLogin=false 启动时是绑定手机模式，
 * 只保留手机号、验证码和绑定按钮。登录或绑定成功后关闭界面。
 */
public class LoginActivity extends AppCompatActivity implements LoadingDialog.ILoadingTimeoutListener {

    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    // 微信授权的 state，回调时原样带回
    private static final String WX_LOGIN_STATE = "login";
    /**
     * The what code for the single countdown message; onDestroy removes pending ticks by this
     * value.
     */
    private static final int MSG_AUTHCODE_TIMER = 0x1201;
    // 重新获取验证码前的等待秒数
    private static final int AUTHCODE_WAIT = 60;

    @BindView(R.id.text_agree_proto)
    TextView mAgreeText;
    @BindView(R.id.user_phone)
    EditText mUserPhone;
    @BindView(R.id.btn_login)
    Button mBtnLogin;
    @BindView(R.id.get_user_authcode)
    TextView mBtnGetAuthcode;
    @BindView(R.id.user_authcode)
    EditText mUserAuthcode;
    @BindView(R.id.error_tip)
    TextView mErrorTip;
    @BindView(R.id.checkbox_agree)
    CheckBox mAgerrCheck;
    @BindView(R.id.protocol_pannel)
    View mProtoclPannel;
    @BindView(R.id.btn_bind)
    Button mBtnBind;
    @BindView(R.id.wx_login_pannel)
    View mVxPannel;
    @BindView(R.id.qq_login_pannel)
    View mQQPannel;
    @BindView(R.id.text_tip_info)
    View mTipTextInfo;
    @BindView(R.id.title_bar)
    TitleBar mTitleBar;

    /**
     * Built in onCreate; every server request below goes through it and answers on one of the
     * listener fields.
     */
    NetWorkPresenter mPresenter;
    LoadingDialog mLoadingDlg;
    /**
     * Created on the first WeChat tap and reused after that.
     */
    WxpayModule mWxModule = null;
    /**
     * Created on the first QQ tap and reused after that.
     */
    Tencent mTencent = null;

    // false 为绑定手机模式
    boolean mIsLogin = true;
    /**
     * Seconds left in the code countdown; 0 when idle, counted down once per second by
     * msg_handler.
     */
    int mAuthCodeWait = 0;
    // 点协议链接时置位，避免同一次点击再去勾选协议
    boolean mLinkClicked = false;

    /**
     * Third-party ids and WeChat tokens held between the asynchronous login steps; they reach
     * ConfigManager and UserDataManager only once the server answers.
     */
    String mThirdOpenId = "";
    String mThirdUnionId = "";
    String mWxAccessToken = "";
    String mWxRefreshToken = "";
    String mWxNickName = "";
    String mWxHeadUrl = "";

    /**
     * A 1 followed by ten digits: 12345678901 matches, while the ten-digit 1234567890 fails.
     */
    Pattern mPhonePattern = Pattern.compile("^1\\d{10}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        mPresenter = new NetWorkPresenter(false);
        mLoadingDlg = new LoadingDialog(this, "", this);
        // Defaults to true, so an intent without the extra opens in login mode.
        mIsLogin = getIntent().getBooleanExtra("isLogin", true);

        mErrorTip.setText("");
        initAgreeText();
        if (mIsLogin) {
            mBtnBind.setVisibility(View.GONE);
        } else {
            mTitleBar.setTitle("绑定手机");
            mBtnLogin.setVisibility(View.GONE);
            mProtoclPannel.setVisibility(View.GONE);
            mTipTextInfo.setVisibility(View.GONE);
            mVxPannel.setVisibility(View.GONE);
            mQQPannel.setVisibility(View.GONE);
        }

        // One watcher shared by both fields clears a stale error as soon as the user edits either
        // one.
        TextWatcher clearTip = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mErrorTip.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mUserPhone.addTextChangedListener(clearTip);
        mUserAuthcode.addTextChangedListener(clearTip);

        // 微信授权结果由 WXEntryActivity 写入。LiveData 会把最后一个值再发给新的观察者，
        // 所以处理完就重置为 NO_ORDER。
        WXOpResult.getIns().getLoginStatusLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer state) {
                if (state == null || state.equals(WXOpResult.NO_ORDER))
                    return;
                // The data is read before the reset below, which passes null as the data.
                WXOpResult.WxLoginData data = WXOpResult.getIns().getLoginData();
                WXOpResult.getIns().setLoginStatus(WXOpResult.NO_ORDER, null);
                // Only ERR_OK with data goes on: the auth code is exchanged for a token using the
                // app id and secret, and the flow continues in onWxAccessTokenListener.
                if (state == BaseResp.ErrCode.ERR_OK && data != null) {
                    showLoading("正在登录...");
                    mPresenter.getWxAccessToken(WxpayModule.APP_ID, WxpayModule.APP_SECRET, data.code, onWxAccessTokenListener);
                } else if (state == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    mErrorTip.setText("已取消微信登录");
                } else {
                    mErrorTip.setText("微信登录失败");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so msg_handler does not update views of a destroyed activity.
        msg_handler.removeMessages(MSG_AUTHCODE_TIMER);
        // Also cancels the dialog's pending timeout, whose listener is this activity.
        dismissLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ 登录的结果经由这里交给 mQQListener
        Tencent.onActivityResultData(requestCode, resultCode, data, mQQListener);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick({R.id.text_agree_proto, R.id.btn_login, R.id.get_user_authcode, R.id.btn_bind, R.id.wx_login_pannel, R.id.qq_login_pannel})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_agree_proto:
                // 点在协议链接上时只打开链接
                if (mLinkClicked) {
                    mLinkClicked = false;
                } else {
                    // A tap anywhere else on the text toggles the box, so the whole sentence acts
                    // as its label.
                    mAgerrCheck.setChecked(!mAgerrCheck.isChecked());
                }
                break;
            case R.id.get_user_authcode:
                requestAuthCode();
                break;
            case R.id.btn_login:
                loginByPhone();
                break;
            case R.id.btn_bind:
                bindPhone();
                break;
            case R.id.wx_login_pannel:
                loginByWx();
                break;
            case R.id.qq_login_pannel:
                loginByQQ();
                break;
        }
    }

    /**
     * 协议文字里的两个书名号是链接，点开后在 WebActivity 里显示
     */
    private void initAgreeText() {
        String tips = "我已阅读并同意《软件许可使用协议》和《隐私政策》";
        SpannableStringBuilder spanString = new SpannableStringBuilder(tips);
        addLink(spanString, tips, "《软件许可使用协议》", "https://portal.example/mobile/mobile.html?timespan=%d");
        addLink(spanString, tips, "《隐私政策》", "https://portal.example/mobile?timespan=%d");
        mAgreeText.setMovementMethod(LinkMovementMethod.getInstance());
        mAgreeText.setText(spanString);
    }

    private void addLink(SpannableStringBuilder spanString, String tips, String name, final String url) {
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                mLinkClicked = true;
                // 文字本身的点击在这之后执行，执行完再复位
                widget.post(new Runnable() {
                    @Override
                    public void run() {
                        mLinkClicked = false;
                    }
                });
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                // 加上当前时间，每次打开的地址都不同
                intent.putExtra("url", String.format(url, System.currentTimeMillis()));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#da9500"));
                ds.setUnderlineText(false);
            }
        };
        // Each name must occur in tips; indexOf takes the first match, and each title appears
        // once, so the link covers exactly that bracketed title.
        int start = tips.indexOf(name);
        spanString.setSpan(span, start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private boolean checkAgree() {
        if (!mAgerrCheck.isChecked()) {
            mErrorTip.setText("请先阅读并同意《软件许可使用协议》和《隐私政策》");
            return false;
        }
        return true;
    }

    private String getPhone() {
        return mUserPhone.getText().toString().trim();
    }

    private boolean checkPhone(String phone) {
        if (!mPhonePattern.matcher(phone).matches()) {
            mErrorTip.setText("请输入正确的手机号");
            return false;
        }
        return true;
    }

    private boolean checkAuthCode(String code) {
        if (code.isEmpty()) {
            mErrorTip.setText("请输入验证码");
            return false;
        }
        return true;
    }

    /**
     * 先检查手机号是否可用，可用再发送验证码
     */
    private void requestAuthCode() {
        mErrorTip.setText("");
        String phone = getPhone();
        if (!checkPhone(phone)) return;
        // The agreement is only required in login mode, because the bind screen hides it.
        if (mIsLogin && !checkAgree()) return;
        // Stays disabled while the request chain runs: any error re-enables it at once, and
        // success leaves it off until the countdown ends.
        mBtnGetAuthcode.setEnabled(false);
        mPresenter.checkValid(phone, onCheckValidListener);
    }

    private void loginByPhone() {
        mErrorTip.setText("");
        String phone = getPhone();
        String code = mUserAuthcode.getText().toString().trim();
        // Checks run in order and stop at the first failure, so only one error shows at a time.
        if (!checkPhone(phone) || !checkAuthCode(code) || !checkAgree()) return;
        showLoading("正在登录...");
        mPresenter.Login(phone, code, onLoginListener);
    }

    private void bindPhone() {
        mErrorTip.setText("");
        String phone = getPhone();
        String code = mUserAuthcode.getText().toString().trim();
        // No agreement check here, since bind mode hides the protocol panel.
        if (!checkPhone(phone) || !checkAuthCode(code)) return;
        showLoading("正在绑定手机...");
        // Binds the number to the user id that UserDataManager already holds.
        mPresenter.BindPhone(phone, code, UserDataManager.getIns().getUserId(), onBindPhoneListener);
    }

    /**
     * 拉起微信授权，结果经 WXEntryActivity 回到 onCreate 里的观察者
     */
    private void loginByWx() {
        mErrorTip.setText("");
        if (!checkAgree()) return;
        if (mWxModule == null) {
            mWxModule = new WxpayModule(this);
        }
        // A non-null return is shown as the error; otherwise the result arrives later through the
        // LiveData observer set up in onCreate.
        String err = mWxModule.login(WX_LOGIN_STATE);
        if (err != null) {
            mErrorTip.setText(err);
        }
    }

    private void loginByQQ() {
        mErrorTip.setText("");
        if (!checkAgree()) return;
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
        }
        // A null instance is reported as a failed QQ login.
        if (mTencent == null) {
            mErrorTip.setText("QQ登录失败");
            return;
        }
        mTencent.login(this, "all", mQQListener);
    }

    /**
     * 第三方登录：id 为微信或 QQ 的 unionid（没有时用 openid）
     */
    private void thirdLogin(UserDataManager.LoginType type, String openid, String unionid) {
        // Stored so onThirdLoginListener can save them once the server answers.
        mThirdOpenId = openid;
        mThirdUnionId = unionid;
        showLoading("正在登录...");
        // Only the type and unionid are sent; onThirdLoginListener reads the type back from ext
        // under loginType.
        mPresenter.Login(type, unionid, onThirdLoginListener);
    }

    private void onLoginSuccess(String tip) {
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
        // No result is set for the caller; the outcome is carried by the user data that the
        // HandleResponse methods save.
        finish();
    }

    private IUiListener mQQListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            try {
                JSONObject json = new JSONObject(response.toString());
                String openid = json.getString("openid");
                // A QQ response without unionid falls back to the openid as the id sent to the
                // server.
                String unionid = json.has("unionid") ? json.getString("unionid") : openid;
                thirdLogin(UserDataManager.LoginType.LOGIN_TYPE_QQ, openid, unionid);
            } catch (Exception e) {
                e.printStackTrace();
                // A missing openid also lands here, through the JSONException from getString.
                mErrorTip.setText("QQ登录异常:" + e.getMessage());
            }
        }

        @Override
        public void onError(UiError uiError) {
            mErrorTip.setText("QQ登录失败");
        }

        @Override
        public void onCancel() {
            mErrorTip.setText("已取消QQ登录");
        }
    };

    private INetWork.INetWorkListener onCheckValidListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, final Map<String, Object> ext) {
            Log.i("kcc", "onCheckValidListener->" + response);
            HandleResponse.handleCheckValid(response, ext, new HandleResponse.ITipMsg() {
                @Override
                public void onRespOk() {
                    // The number comes back through ext, so the code goes to the number that was
                    // checked even if the field was edited in the meantime.
                    mPresenter.getAuthCode((String) ext.get("phoneNumber"), onAuthCodeListener);
                }

                @Override
                public void onRespErr(String msg) {
                    // Any failure re-enables the button so the user can retry.
                    mBtnGetAuthcode.setEnabled(true);
                    mErrorTip.setText(msg);
                }

                @Override
                public void onException(String msg) {
                    mBtnGetAuthcode.setEnabled(true);
                    mErrorTip.setText("获取验证码异常:" + msg);
                }
            });
        }
    };

    private INetWork.INetWorkListener onAuthCodeListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> ext) {
            Log.i("kcc", "onAuthCodeListener->" + response);
            HandleResponse.handleAuthcode(response, ext, new HandleResponse.ITipMsg() {
                @Override
                public void onRespOk() {
                    Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    // 倒计时结束前不能再次获取
                    mAuthCodeWait = AUTHCODE_WAIT;
                    mBtnGetAuthcode.setText(String.format("%ds", mAuthCodeWait));
                    // The first tick comes after one second: the label shows 60s now and 59s after
                    // 1 s, and on the sixtieth tick the count reaches 0 and the button is
                    // restored.
                    msg_handler.sendEmptyMessageDelayed(MSG_AUTHCODE_TIMER, 1000);
                }

                @Override
                public void onRespErr(String msg) {
                    mBtnGetAuthcode.setEnabled(true);
                    mErrorTip.setText(msg);
                }

                @Override
                public void onException(String msg) {
                    mBtnGetAuthcode.setEnabled(true);
                    mErrorTip.setText("获取验证码异常:" + msg);
                }
            });
        }
    };

    private INetWork.INetWorkListener onLoginListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> ext) {
            Log.i("kcc", "onLoginListener->" + response);
            // Dismissed before parsing so the dialog closes on every outcome.
            dismissLoading();
            // 登录类型在保存用户信息之前设好，发出的用户状态按手机登录显示
            UserDataManager.getIns().setLoginType(UserDataManager.LoginType.LOGIN_TYPE_PHONE);
            HandleResponse.handleLogin(response, ext, new HandleResponse.ITipMsg() {
                @Override
                public void onRespOk() {
                    onLoginSuccess("登录成功");
                }

                @Override
                public void onRespErr(String msg) {
                    mErrorTip.setText(msg);
                }

                @Override
                public void onException(String msg) {
                    mErrorTip.setText("登录异常:" + msg);
                }
            });
        }
    };

    private INetWork.INetWorkListener onThirdLoginListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> ext) {
            Log.i("kcc", "onThirdLoginListener->" + response);
            dismissLoading();
            // Cast without a check: ext must hold the LoginType set for this request.
            final UserDataManager.LoginType type = (UserDataManager.LoginType) ext.get("loginType");
            // 类型、昵称和 unionid 在保存用户信息之前设好：用户状态一发出，界面显示昵称，登录检查用 unionid
            UserDataManager.getIns().setLoginType(type);
            // QQ logins get an empty nickname, since no QQ profile is fetched.
            UserDataManager.getIns().setNickName(type == UserDataManager.LoginType.LOGIN_TYPE_WX ? mWxNickName : "");
            ConfigManager.getIns().setOpenid(mThirdOpenId);
            ConfigManager.getIns().setUnionid(mThirdUnionId);
            HandleResponse.handleThirdLogin(response, ext, new HandleResponse.ITipMsg() {
                @Override
                public void onRespOk() {
                    if (type == UserDataManager.LoginType.LOGIN_TYPE_WX) {
                        // 令牌在保存用户信息之后再存，供下次启动刷新头像
                        ConfigManager.getIns().setAccessToken(mWxAccessToken);
                        ConfigManager.getIns().setWxRefreshToken(mWxRefreshToken);
                        UserDataManager.getIns().setUserIcon(mWxHeadUrl, true);
                    } else {
                        // QQ users get an empty icon address.
                        UserDataManager.getIns().setUserIcon("", true);
                    }
                    onLoginSuccess("登录成功");
                }

                @Override
                public void onRespErr(String msg) {
                    mErrorTip.setText(msg);
                }

                @Override
                public void onException(String msg) {
                    mErrorTip.setText("登录异常:" + msg);
                }
            });
        }
    };

    private INetWork.INetWorkListener onBindPhoneListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> ext) {
            Log.i("kcc", "onBindPhoneListener->" + response);
            // Dismissed first so the dialog closes whether the bind succeeds or fails.
            dismissLoading();
            HandleResponse.handleBindPhone(response, ext, new HandleResponse.ITipMsg() {
                @Override
                public void onRespOk() {
                    onLoginSuccess("绑定成功");
                }

                @Override
                public void onRespErr(String msg) {
                    mErrorTip.setText(msg);
                }

                @Override
                public void onException(String msg) {
                    mErrorTip.setText("绑定异常:" + msg);
                }
            });
        }
    };

    private INetWork.INetWorkListener onWxAccessTokenListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> ext) {
            // 应答里有令牌，不打印内容
            Log.i("kcc", "onWxAccessTokenListener");
            try {
                JSONObject json = new JSONObject(response);
                // An answer without access_token is treated as an error, and its errmsg is shown.
                if (!json.has("access_token")) {
                    dismissLoading();
                    mErrorTip.setText("微信授权失败:" + json.optString("errmsg"));
                    return;
                }
                mWxAccessToken = json.getString("access_token");
                // refresh_token and openid use getString, so a body missing either throws and ends
                // in the catch below.
                mWxRefreshToken = json.getString("refresh_token");
                String openid = json.getString("openid");
                mThirdOpenId = openid;
                // Same fallback as QQ: without a unionid the openid is used.
                mThirdUnionId = json.has("unionid") ? json.getString("unionid") : openid;
                // Cleared so a failed user-info request cannot reuse a name or picture from an
                // earlier attempt.
                mWxNickName = "";
                mWxHeadUrl = "";
                // The loading dialog stays up; onWxUserInfoListener continues the chain.
                mPresenter.getWxUserInfo(openid, mWxAccessToken, onWxUserInfoListener);
            } catch (Exception e) {
                e.printStackTrace();
                dismissLoading();
                mErrorTip.setText("微信授权异常:" + e.getMessage());
            }
        }
    };

    /**
     * 取昵称和头像；取不到也照常登录
     */
    private INetWork.INetWorkListener onWxUserInfoListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> ext) {
            Log.i("kcc", "onWxUserInfoListener->" + response);
            try {
                JSONObject json = new JSONObject(response);
                // The nickname and head image are only taken when a nickname is present.
                if (json.has("nickname")) {
                    mWxNickName = json.getString("nickname");
                    mWxHeadUrl = json.optString("headimgurl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs in every case, including a parse failure, so profile problems never block the
            // login.
            thirdLogin(UserDataManager.LoginType.LOGIN_TYPE_WX, mThirdOpenId, mThirdUnionId);
        }
    };

    // 验证码倒计时，每秒一次，结束后恢复按钮
    private Handler msg_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_AUTHCODE_TIMER) {
                --mAuthCodeWait;
                if (mAuthCodeWait > 0) {
                    mBtnGetAuthcode.setText(String.format("%ds", mAuthCodeWait));
                    msg_handler.sendEmptyMessageDelayed(MSG_AUTHCODE_TIMER, 1000);
                } else {
                    mBtnGetAuthcode.setText("获取验证码");
                    mBtnGetAuthcode.setEnabled(true);
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    @Override
    public void onLoadingTimeout() {
        // Only the tip is set here: LoadingDialog has already dismissed itself, and a late server
        // answer is still handled by its listener.
        mErrorTip.setText("请求超时，请稍后重试");
    }

    private void showLoading(String title) {
        mLoadingDlg.setTitle(title);
        mLoadingDlg.show();
    }

    private void dismissLoading() {
        // The check lets listeners call this even when the dialog was never shown or has already
        // timed out.
        if (mLoadingDlg.isShowing()) {
            mLoadingDlg.dismiss();
        }
    }
}
