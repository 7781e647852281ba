/*
 * Runs a membership purchase screen: it loads products from the network into a two-column grid,
 * lets the user pick one and a pay way, requests an order, and hands it to AliPayModal or
 * WxpayModule. AliPayModal reports back through a callback and WeChat results come through the
 * WXOpResult LiveData; on success the user info is fetched again and passed to HandleResponse.
 * Sticky EventBus subscriptions fill in the name, ID, icon and remaining time, and a Handler loop
 * redraws the remaining time each second while logged in. Tip messages raised while paused are
 * held back and shown on resume.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.valvavia.fmspeed.Adapter.ProductListAdapter;
import com.valvavia.fmspeed.AliPay.AliPayModal;
import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Control.LoadingDialog;
import com.valvavia.fmspeed.Control.PayDialog;
import com.valvavia.fmspeed.EventBusData.RetryNetReq;
import com.valvavia.fmspeed.EventBusData.UserAuthInfoUpdate;
import com.valvavia.fmspeed.EventBusData.UserIconChange;
import com.valvavia.fmspeed.Manager.ReportManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.ResponseModal.HandleResponse;
import com.valvavia.fmspeed.util.Utils;
import com.valvavia.fmspeed.wxapi.WXOpResult;
import com.valvavia.fmspeed.wxapi.WxpayModule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IItemClick so the adapter reports product taps to onClick(view, pos), and
 * ILoadingTimeoutListener so mLoadingDlg can call onLoadingTimeout.
 */
public class PayActivity extends AppCompatActivity implements ProductListAdapter.IItemClick, LoadingDialog.ILoadingTimeoutListener {

    @BindView(R.id.user_phone)
    TextView mUserPhoneView;
    @BindView(R.id.reset_time)
    TextView mResetTime;
    @BindView(R.id.user_id)
    TextView mUserIdView;
    @BindView(R.id.outof_date)
    TextView mOutofDateView;
    @BindView(R.id.user_icon)
    ImageView mUserIconView;
    @BindView(R.id.pay_fee)
    TextView mPayFeeView;
    @BindView(R.id.producet_list)
    RecyclerView mRecyclerView;
    @BindView(R.id.charge_activity)
    TextView mChargeActivity;

    /**
     * Created in onCreate and unsubscribed in onDestroy; every request in this screen goes through
     * it.
     */
    NetWorkPresenter mPresneter;
    ProductListAdapter mAdapter = null;
    /**
     * The adapter holds this same list object, so it is refilled in place and followed by
     * notifyDataSetChanged. The adapter's selected position is used as an index into it.
     */
    List<ProductListAdapter.ProductItem> mListdata = new ArrayList<>();
    PayDialog mPayDialog;
    LoadingDialog mLoadingDlg;
    long mEnterTime = System.currentTimeMillis();
    WxpayModule mWxPay;
    AskDialog askDialog = null;

    /**
     * Together with mLastMsg, lets showTipMsg defer a dialog until onResume instead of showing it
     * while paused.
     */
    boolean mbPause = false;
    String mLastMsg = null;

    private INetWork.INetWorkListener onGetProductInfo = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> user) {
            Log.i("kcc","onGetProductInfo->"+response);
            dismissLoading();

            // Cleared before parsing, so a failed or empty response leaves the grid empty rather
            // than showing stale items.
            mListdata.clear();
            try {
                JSONObject json = new JSONObject(response);
                // A missing "result" or "message" key throws, and the catch below shows the
                // exception toast instead.
                boolean bDone = json.getBoolean("result");
                String msg = (String) json.get("message");
                if(bDone){
                    JSONArray array = json.getJSONArray("data");
                    // getJSONArray throws on a missing key rather than returning null, so a
                    // missing "data" reaches the catch; an empty array shows the empty-list toast.
                    if(array!=null && array.length()>0){
                        for(int i=0;i<array.length();i++){
                            JSONObject productEntry = array.getJSONObject(i);
                            if(productEntry!=null){
                                // Any missing product field throws and stops the loop, but items
                                // already added stay in the list and are still shown.
                                JSONObject productJsonobj = productEntry.getJSONObject("product");
                                if(productJsonobj!=null){

                                    ProductListAdapter.ProductItem item = new ProductListAdapter.ProductItem();
                                    item.id = productJsonobj.getLong("id");
                                    item.bizId = productJsonobj.getLong("bizId");
                                    item.productName = productJsonobj.getString("productName");
                                    item.priceInfo = productJsonobj.getString("priceInfo");
                                    item.zsMinute = productJsonobj.getLong("givePeriod");
                                    item.produceHour = productJsonobj.getLong("authPeriod");
                                    // Only limitType 1 marks the item as limited; any other value
                                    // gives false.
                                    item.isLimit = productJsonobj.getInt("limitType")==1;
                                    item.invalidTime = productJsonobj.getLong("invalidTime");

                                    mListdata.add(item);
                                }
                            }
                        }
                    }else {
                        Toast.makeText(PayActivity.this, String.format("获取商品列表为空，暂不支持购买"), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(PayActivity.this, String.format("获取商品列表信息失败[%s],请稍后重试",msg), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e){
                Toast.makeText(PayActivity.this, String.format("获取商品列表信息异常[%s],请稍后重试",e.getMessage()), Toast.LENGTH_SHORT).show();
            }

            // Runs on every path, including after an exception, so the grid always matches
            // mListdata.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        ButterKnife.bind(this);
        // Registered after ButterKnife.bind because sticky events are delivered during
        // registration, and their handlers write to the bound views.
        EventBus.getDefault().register(this);

        {
            JSONObject _eventdata = new JSONObject();
            try {
                //开始
                _eventdata.put("uid", UserDataManager.getIns().getUserId());
                _eventdata.put("start_time", mEnterTime);
                _eventdata.put("end_time", 0);
                _eventdata.put("start_error","购买会员");
            }catch (Exception e){}
        }

        mChargeActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportManager.reportAppClick(PayActivity.this,v,mChargeActivity.getText().toString());
                PayActivity.this.startActivity(new Intent(PayActivity.this,ConvertActivity.class));
            }
        });

        GridLayoutManager manager = new GridLayoutManager(this, 2);
        // Passes this activity as the timeout listener, so onLoadingTimeout runs when the loading
        // dialog times out.
        mLoadingDlg = new LoadingDialog(this,"",this);
        askDialog = new AskDialog(this,R.style.AskDialog2);
        mWxPay = new WxpayModule(this);
        mRecyclerView.setLayoutManager(manager);

        mAdapter = new ProductListAdapter(this, mListdata,this);
        mRecyclerView.setAdapter(mAdapter);
        mPresneter = new NetWorkPresenter(true);

        // onGetProductInfo dismisses this dialog on every path.
        showLoading("正在获取商品列表，请稍后...");
        mPresneter.getProductList(UserDataManager.getIns().getChannelID(),onGetProductInfo);


        // Observing with this activity as owner delivers values only while the screen is started,
        // so a WeChat result that arrives while it is stopped is handled on return.
        WXOpResult.getIns().getOrderStatusLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer state) {
                // NO_ORDER is the idle value; the reset at the end keeps one result from being
                // handled twice when LiveData delivers its latest value again on reactivation.
                if(state.equals(WXOpResult.NO_ORDER))
                    return;
                dismissLoading();
                // 0 counts as success and fetches user info again, -2 as a cancel, and any other
                // value as an error.
                if(state == 0) {
                    mPresneter.getUserInfo(UserDataManager.getIns().getChannelID(),UserDataManager.getIns().getUserId(),onGetUserInfo);
                    showTipMsg("支付成功");
                }
                else if(state == -2) showTipMsg("取消付款");
                else showTipMsg("参数错误");
                WXOpResult.getIns().setOrderStatus(WXOpResult.NO_ORDER);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mbPause = false;
        // Shows the message that showTipMsg held back while paused; showTipMsg clears mLastMsg
        // once it is shown.
        if(!TextUtils.isEmpty(mLastMsg)) showTipMsg(mLastMsg);

        // Posts a retry of the auth request on every resume, including the first.
        EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETAUTH));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mbPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing pending 12289 messages stops the self-rescheduling loop, which would otherwise
        // keep calling updateUserAuthInfo on this destroyed screen.
        EventBus.getDefault().unregister(this);
        // Ends the once-per-second refresh of the remaining time.
        timer_msg_handler.removeMessages(12289);

        mPresneter.unsubscribe();

        {
            JSONObject _eventdata = new JSONObject();
            try {
                //结束
                long __ts = System.currentTimeMillis();
                _eventdata.put("uid", UserDataManager.getIns().getUserId());
                _eventdata.put("start_time", mEnterTime);
                _eventdata.put("end_time", __ts);
                _eventdata.put("duration", __ts - mEnterTime);
                _eventdata.put("start_error","离开会员");
            }catch (Exception e){}
        }
    }

    @OnClick(R.id.pay_btn)
    void OnClick(View view) {
        // A negative selected position means no product is chosen, so the click does nothing.
        if(mAdapter.getSelectPos()<0) return;
        if(view instanceof  Button) {
            ReportManager.reportAppClick(this,view,((Button)view).getText().toString());
        }
        // Created once and reused; only the product and the WeChat flag are refreshed on each
        // click.
        if( mPayDialog == null) {
            mPayDialog = new PayDialog(this);
            mPayDialog.setPayWayListener(iPayWayListener);
        }
        mPayDialog.setProductItem(mListdata.get(mAdapter.getSelectPos()));
        mPayDialog.setCancelable(false);
        mPayDialog.setCanceledOnTouchOutside(false);
        mPayDialog.setSupportWx(mWxPay.isSupported());
        mPayDialog.show();
    }

    /**
     * Being sticky, this also receives the last UserDataManager posted before registration. An ID
     * such as "abc_123" shows as "(ID:123)"; "123" with no underscore shows whole.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void OnUserInfoChanged(UserDataManager userData) {
        mUserPhoneView.setText(userData.getShowName());
        String uid = userData.getUserId();
        String[] ids = uid.split("_");
        if(ids.length>1) mUserIdView.setText(String.format("(ID:%s)",ids[1]));
        else mUserIdView.setText(String.format("(ID:%s)",ids[0]));
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void OnUserAuthInfoUpdate(UserAuthInfoUpdate bUpdate) {
        // Redraws at once, then starts the one-second loop only for a logged-in user.
        updateUserAuthInfo();
        if(UserDataManager.getIns().isLogin())
            timer_msg_handler.sendEmptyMessageDelayed(12289,1000);
    }

    /**
     * Each 12289 message redraws the remaining time and queues the next one a second later, so the
     * loop ends by itself once the user is no longer logged in.
     */
    private Handler timer_msg_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 12289){
                updateUserAuthInfo();
                if(UserDataManager.getIns().isLogin())timer_msg_handler.sendEmptyMessageDelayed(12289,1000);
            }
            // Returning false lets Handler.handleMessage run as well.
            return false;
        }
    });

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void OnUserInfoChanged(UserIconChange iconChange) {
        // An empty URL loads the default drawable. Both branches crop to a circle and fall back to
        // the default on load or error.
        if(TextUtils.isEmpty(iconChange.imgUrl))
            Glide.with(this).load(R.drawable.user_default).apply(RequestOptions.bitmapTransform(new CircleCrop())
                .placeholder(R.drawable.user_default).error(R.drawable.user_default)).into(mUserIconView);
        else
            Glide.with(this).load(iconChange.imgUrl).apply(RequestOptions.bitmapTransform(new CircleCrop())
                    .placeholder(R.drawable.user_default).error(R.drawable.user_default)).into(mUserIconView);
    }

    @Override
    public void onClick(View view,int nPos) {
        ProductListAdapter.ProductItem item = mListdata.get(nPos);
        if(item != null) mPayFeeView.setText(item.priceInfo);
        else mPayFeeView.setText("--");

        if(view!=null)
            ReportManager.reportGoodsClick(this,view,item);
    }

    PayDialog.IPayWayListener iPayWayListener = new PayDialog.IPayWayListener() {
        @Override
        public void onPay(int payWay, ProductListAdapter.ProductItem productItem) {
            mPayDialog.dismiss();
            // 0 orders through onAliPayGetOrder and 1 through onWechartPayGetOrder; any other pay
            // way only closes the dialog.
            if(payWay == 0){
                showLoading("正在支付,请稍后...");
                mPresneter.getOrder(UserDataManager.getIns().getChannelID() ,UserDataManager.getIns().getUserId(),productItem.id,payWay,onAliPayGetOrder);
            }else if(payWay == 1){
                showLoading("正在支付,请稍后...");
                mPresneter.getOrder(UserDataManager.getIns().getChannelID() ,UserDataManager.getIns().getUserId(),productItem.id,payWay,onWechartPayGetOrder);
            }
        }
    };

    /**
     * The order's "data" field is a JSON string that is parsed a second time; its "url" is the
     * order string handed to AliPayModal.Pay.
     */
    private INetWork.INetWorkListener onAliPayGetOrder = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> user) {
            Log.i("kcc","onAliPayGetOrder->"+response);
            try {
                JSONObject json = new JSONObject(response);
                boolean bDone = json.getBoolean("result");
                String msg = (String) json.get("message");
                if(bDone){
                    String jstr = json.getString("data");
                    JSONObject data_json = new JSONObject(jstr);
                    String orderString = data_json.getString("url");
                    String orderid = data_json.getString("orderId");
                    String payOrderId = data_json.getString("payOrderId");
                    AliPayModal.Pay(PayActivity.this, orderString, new AliPayModal.iPayResult() {
                        @Override
                        public void OnPayResult(Map<String, String> result) {
                            // The loading dialog stays up until AliPayModal reports a result.
                            dismissLoading();
                            if(!result.containsKey("resultStatus")) {
                                showTipMsg("支付宝支付错误");
                                return;
                            }
                            String resultStatus =  result.get("resultStatus");
                            int nResCode = Integer.valueOf(resultStatus!=null?resultStatus:"4000");

                            // "9000" counts as success and fetches user info again; the other
                            // known status codes each map to their own message. Unlisted codes
                            // fall to the last branch.
                            if(resultStatus.equals("9000"))
                            {
                                showTipMsg("支付成功");
                                mPresneter.getUserInfo(UserDataManager.getIns().getChannelID(),UserDataManager.getIns().getUserId(),onGetUserInfo);
                            }
                            else if(resultStatus.equals("8000") || resultStatus.equals("6004")) showTipMsg("支付正在处理中,请稍后查询商户订单状态");
                            else if(resultStatus.equals("4000")) showTipMsg("订单支付失败");
                            else if(resultStatus.equals("5000")) showTipMsg("重复请求");
                            else if(resultStatus.equals("6001")) showTipMsg("用户取消付款");
                            else if(resultStatus.equals("6002")) showTipMsg("网络连接出错");
                            else  showTipMsg("重复请求");
                        }
                    });
                }else {
                    dismissLoading();
                    showTipMsg("支付失败:"+msg);
                }

            } catch (Exception e){
                dismissLoading();
                showTipMsg("支付异常:"+e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * After mWxPay.pay returns null the loading dialog stays up; the WXOpResult observer in
     * onCreate dismisses it when the result arrives. A non-null return is shown as the failure
     * text.
     */
    private INetWork.INetWorkListener onWechartPayGetOrder = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> user) {
            Log.i("kcc","onWechartPayGetOrder->"+response);
            try {
                JSONObject json = new JSONObject(response);
                boolean bDone = json.getBoolean("result");
                String msg = (String) json.get("message");

                if(bDone){
                    String jstr = json.getString("data");
                    JSONObject data_json = new JSONObject(jstr);

                    String err = mWxPay.pay(data_json);
                    if(err != null){
                        dismissLoading();
                        showTipMsg("支付失败:"+err);
                    }
                }else {
                    dismissLoading();
                    showTipMsg("支付失败:"+msg);
                }
            } catch (Exception e) {
                dismissLoading();
                showTipMsg("支付异常:"+e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private INetWork.INetWorkListener onGetUserInfo = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> user) {
            Log.i("kcc","onGetUserInfo->"+response);
            // The parsed auth data is applied by HandleResponse, not by this screen.
            HandleResponse.handleUserAuthInfo(response,user,null);
        }
    };

    private void showLoading(String title){
        mLoadingDlg.setTitle(title);
        mLoadingDlg.show();
    }

    /**
     * Guarded so it can be called from every response path, even when the dialog is already
     * closed.
     */
    private void dismissLoading(){
        if(mLoadingDlg.isShowing()) mLoadingDlg.dismiss();
    }

    /**
     * Only the newest deferred message is kept; a second one while paused replaces the first.
     */
    void showTipMsg(String Msg){
        if(mbPause) {mLastMsg = Msg;return;}

        mLastMsg = null;
        // The same AskDialog is reused, so every field is reset on each call to clear earlier
        // settings.
        askDialog.setTitle("");
        askDialog.setMessage(Msg, Color.rgb(255,255,255),Gravity.CENTER);
        askDialog.setBackground(R.drawable.shape_dialog_ask, Utils.dp2px(this,20));
        askDialog.setSepLineBackground(R.color.dark_sep);
        askDialog.showNegativeButton(false);
        askDialog.setCanceledOnTouchOutside(false);
        askDialog.setCancelable(false);
        askDialog.setPositiveText("确定",null);
        askDialog.setPositiveClickListener(null);
        askDialog.setNegativeClickListener(null);
        askDialog.show();
    }

    /**
     * Only the payment loading titles set in onPay contain this text, so a timeout while the
     * product list loads shows no tip.
     */
    @Override
    public void onLoadingTimeout() {
        String title = mLoadingDlg.getTitle();
        if(title !=null && title.contains("支付"))
            showTipMsg("支付超时");
    }

    /**
     * Three states: an expired membership, no remaining time, or the end date and a remaining-time
     * countdown.
     */
    private void updateUserAuthInfo(){
        String formDate = "";
        if(UserDataManager.getIns().isOutofDate()){
            mOutofDateView.setText("尚未开通会员");
            mOutofDateView.setGravity(Gravity.TOP);
            mUserPhoneView.setGravity(Gravity.BOTTOM);
            mResetTime.setVisibility(View.GONE);
        }else {
            long authTime = UserDataManager.getIns().getUserResetTime();
            if(authTime<=0){
                mOutofDateView.setText("时长不足");
                mOutofDateView.setGravity(Gravity.TOP);
                mUserPhoneView.setGravity(Gravity.BOTTOM);
                mResetTime.setVisibility(View.GONE);
            }else {
                // getUserPeriodEnd is formatted as epoch milliseconds in the device's time zone.
                formDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(UserDataManager.getIns().getUserPeriodEnd()));
                mOutofDateView.setGravity(Gravity.CENTER_VERTICAL);
                mUserPhoneView.setGravity(Gravity.CENTER_VERTICAL);
                mResetTime.setVisibility(View.VISIBLE);

                mOutofDateView.setText("到期时间:"+formDate);

                // Total hours are shown without splitting off days
                long ts = UserDataManager.getIns().getUserResetTime()/1000;
                // For example, a reset time of 90061000 ms gives ts 90061, so hour 25, minute
                // (90061-90000)/60 = 1 and second 1, shown as 25:01:01.
                long hour = ts/3600;
                long minute = (ts-hour*3600)/60;
                long second = ts % 60;
                mResetTime.setText(String.format("剩余时长:%02d时%02d分%02d秒",hour,minute,second));
            }
        }
    }
}
