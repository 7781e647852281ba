/*
 * A bottom-anchored payment dialog. onStart fills it with the product name and price and a list of
 * payment ways, and the pay button reports the selected way through IPayWayListener. Call order
 * matters: setProductItem, setSupportWx and setPayWayListener must run before show. onCreate
 * builds the adapter over mListData, and onStart then refills that same list. If no product is
 * set, onStart dismisses the dialog at once. The dialog does not close itself after a pay click,
 * so closing it is left to the listener.
 */
package com.valvavia.fmspeed.Control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valvavia.fmspeed.Adapter.PayListAdapter;
import com.valvavia.fmspeed.Adapter.ProductListAdapter;
import com.valvavia.fmspeed.R;

import java.util.ArrayList;
import java.util.List;

public class PayDialog extends Dialog {
    @BindView(R.id.pay_description)
    TextView mDescriptionView;
    @BindView(R.id.pay_price)
    TextView mPayPriceView;
    @BindView(R.id.pay_fee)
    TextView mPayFeeView;
    @BindView(R.id.pay_way_list)
    RecyclerView mRecycleView;

    PayListAdapter mAdapter;
    ProductListAdapter.ProductItem mProductItem;
    /**
     * While this is false, only the PAY_WAY_ZFB entry is listed; setting it to true adds the
     * PAY_WAY_WECHART entry as a second row.
     */
    boolean mSupportWx = false;

    /**
     * These are the payWayId values passed to IPayWayListener.onPay.
     */
    public static final int PAY_WAY_ZFB = 0;
    public static final int PAY_WAY_WECHART = 1;

    IPayWayListener mPayWay;

    /**
     * The adapter keeps this exact list instance, so onStart clears and refills it in place rather
     * than replacing it. After changing it, notifyDataSetChanged must be called.
     */
    List<PayListAdapter.PayItem> mListData = new ArrayList<>();

    public PayDialog(Context context) {
        super(context);
    }

    public PayDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PayDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_dialog);

        ButterKnife.bind(this);

        // These three window settings pin the dialog to the bottom of the screen, make the window
        // background transparent and stretch it to the full screen width.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The adapter gets the still-empty list here. It is filled later in onStart, which runs
        // after onCreate each time the dialog is shown.
        mAdapter = new PayListAdapter(getContext(), mListData, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecycleView.setLayoutManager(layoutManager);
        mRecycleView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mProductItem == null) {
            this.dismiss();
            return;
        }

        String title = String.format("<font><b>移动端会员%s</b></font>", mProductItem.productName);
        mDescriptionView.setText(Html.fromHtml(title));

        // The price text fills both the price field and the fee field, so they always show the
        // same amount. For example, a priceInfo of "30" shows as "30元" in both.
        mPayPriceView.setText(String.format("%s元", mProductItem.priceInfo));
        mPayFeeView.setText(String.format("%s元", mProductItem.priceInfo));

        // Clearing the list first stops entries from piling up, because onStart runs on every show
        // of the same dialog.
        mListData.clear();

        PayListAdapter.PayItem defItem = new PayListAdapter.PayItem();
        defItem.payIconRes = R.drawable.icon_zfb;
        defItem.payText = "支付宝";
        defItem.payWayId = PAY_WAY_ZFB;
        // Only the first entry is flagged as recommended.
        defItem.recommend = true;

        PayListAdapter.PayItem addItem = new PayListAdapter.PayItem();
        addItem.payIconRes = R.drawable.icon_wx;
        addItem.payText = "微信";
        addItem.payWayId = PAY_WAY_WECHART;
        addItem.recommend = false;

        mListData.add(defItem);
        if (mSupportWx)
            mListData.add(addItem);
        mAdapter.notifyDataSetChanged();
    }

    public void setProductItem(ProductListAdapter.ProductItem item) {
        mProductItem = item;
    }

    public void setSupportWx(boolean isSupport) {
        mSupportWx = isSupport;
    }

    @OnClick(value = {
            R.id.btn_close, R.id.pay_btn})
    void OnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.pay_btn:
                // The selected position comes from the adapter and is checked against the current
                // list. For example, with mSupportWx false the list has one entry, so a position
                // of 1, or -1 when nothing is selected, sends no callback.
                int pos = mAdapter.getSelectPos();
                if (pos >= 0 && pos < mListData.size()) {
                    PayListAdapter.PayItem item = mListData.get(pos);
                    if (item != null && mPayWay != null) {
                        mPayWay.onPay(item.payWayId, mProductItem);
                    }
                }
                break;
        }
    }

    public void setPayWayListener(IPayWayListener listener) {
        mPayWay = listener;
    }

    public interface IPayWayListener {
        void onPay(int payWayId, ProductListAdapter.ProductItem item);
    }
}
