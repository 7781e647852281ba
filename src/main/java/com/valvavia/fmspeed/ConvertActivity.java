/*
 * Redeems a code typed by the user. OnChargeCode checks the trimmed text against the
 * xxxx-xxxx-xxxx shape, shows the loading dialog and sends the code with the current channel and
 * user ids through NetWorkPresenter. The response listener closes the dialog and lets
 * HandleResponse route the reply to one of three callbacks, each writing its outcome into the tip
 * text. Typing again clears that text, and a loading timeout only shows a toast.
 */
package com.valvavia.fmspeed;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valvavia.fmspeed.Control.LoadingDialog;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.ResponseModal.HandleResponse;

import java.util.Map;
import java.util.regex.Pattern;

public class ConvertActivity extends AppCompatActivity implements LoadingDialog.ILoadingTimeoutListener {

    NetWorkPresenter mPresenter;
    LoadingDialog mLoadingDlg;
    EditText mEditText;
    TextView mErrTipText;

    Pattern mPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert);
        mPresenter = new NetWorkPresenter(false);
        mLoadingDlg = new LoadingDialog(this, "", this);
        mEditText = findViewById(R.id.key_code);
        mErrTipText = findViewById(R.id.err_tip_text);

        // matches() needs the whole string to fit: three groups of four ASCII letters or digits
        // joined by dashes.
        mPattern = Pattern.compile("[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}");

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears an earlier error or result message.
                mErrTipText.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void OnChargeCode(View view){
        String key_code = mEditText.getText().toString().trim();
        // 14 is three groups of four characters plus two dashes. After trimming, " ab12-CD34-ef56
        // " passes this check; "ab12-CD34-ef5" (13) fails here, and "ab12_CD34_ef56" (14) fails
        // the pattern below.
        if(key_code.length() != 14){
            mErrTipText.setText("兑换码格式不对:xxxx-xxxx-xxxx");
            return;
        }
        if(!mPattern.matcher(key_code).matches()){
            mErrTipText.setText("兑换码格式不对:xxxx-xxxx-xxxx");
            return;
        }
        showLoading("兑换中，请稍后...");
        // The loading dialog shown above is closed only when onConvertCodeListener receives a
        // response.
        mPresenter.convertCode(key_code, UserDataManager.getIns().getChannelID(), UserDataManager.getIns().getUserId(), onConvertCodeListener);
    }

    @Override
    public void onLoadingTimeout() {
        Toast.makeText(this, "兑换应答超时，请稍后确认", Toast.LENGTH_SHORT).show();
    }

    private INetWork.INetWorkListener onConvertCodeListener = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String strResp, Map<String, Object> extra) {
            Log.i("kcc", "onConvertCodeListener->" + strResp);
            // Closed before parsing, so the dialog goes away whatever the outcome.
            dismissLoading();

            // Every outcome writes to mErrTipText, including success, so the field serves as a
            // status line.
            HandleResponse.handleUserAuthInfo(strResp, extra, new HandleResponse.ITipMsg() {
                @Override
                public void onException(String errMsg) {
                    Log.e("kcc","convert code exception:" + errMsg);
                    mErrTipText.setText("兑换异常:"+errMsg);
                }

                @Override
                public void onRespErr(String errMsg) {
                    Log.e("kcc","convert code error:" + errMsg);
                    mErrTipText.setText("兑换失败:"+errMsg);
                }

                @Override
                public void onRespOk() {
                    Log.i("kcc","convert code successed");
                    mErrTipText.setText("兑换成功");

                }
            });
        }
    };

    private void showLoading(String tips){
        mLoadingDlg.setTitle(tips);
        mLoadingDlg.show();
    }
    private void dismissLoading(){
        // Guarded so a response arriving while the dialog is not showing skips dismiss.
        if(mLoadingDlg.isShowing()){
            mLoadingDlg.dismiss();
        }
    }
}
