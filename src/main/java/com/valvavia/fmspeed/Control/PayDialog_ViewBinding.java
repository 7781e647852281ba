package com.valvavia.fmspeed.Control;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.R;

public class PayDialog_ViewBinding implements Unbinder {
  private PayDialog target;

  private View view7f070060;

  private View view7f07011e;

  public PayDialog_ViewBinding(PayDialog target) {
    // Searches the dialog window's decor view, so PayDialog must have set its content view before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  public PayDialog_ViewBinding(final PayDialog target, View source) {
    this.target = target;

    View view;
    target.mDescriptionView = Utils.findRequiredViewAsType(source, R.id.pay_description, "field 'mDescriptionView'", TextView.class);
    target.mPayPriceView = Utils.findRequiredViewAsType(source, R.id.pay_price, "field 'mPayPriceView'", TextView.class);
    target.mPayFeeView = Utils.findRequiredViewAsType(source, R.id.pay_fee, "field 'mPayFeeView'", TextView.class);
    target.mRecycleView = Utils.findRequiredViewAsType(source, R.id.pay_way_list, "field 'mRecycleView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_close, "method 'OnClick'");
    view7f070060 = view;
    // DebouncingOnClickListener drops repeated clicks that fire in quick succession, so a rapid
    // double tap on pay calls OnClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.pay_btn, "method 'OnClick'");
    view7f07011e = view;
    // Both buttons lead to the same OnClick method, which tells them apart by the clicked view's
    // id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    PayDialog target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDescriptionView = null;
    target.mPayPriceView = null;
    target.mPayFeeView = null;
    target.mRecycleView = null;

    // Removing the listeners here stops the buttons from still calling into the dialog after the
    // bindings are cleared.
    view7f070060.setOnClickListener(null);
    view7f070060 = null;
    view7f07011e.setOnClickListener(null);
    view7f07011e = null;
  }
}
