/*
 * Wires PayActivity's views and pay button by ID. The two-argument constructor looks up each
 * required view under the source view, stores it in the activity's fields, and routes pay-button
 * clicks through a debouncing listener to OnClick. unbind clears those fields and the listener,
 * and it can run only once.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PayActivity_ViewBinding implements Unbinder {
  private PayActivity target;

  private View payBtnView;

  /**
   * Uses the window's decor view as the root for the ID lookups.
   */
  public PayActivity_ViewBinding(PayActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PayActivity_ViewBinding(final PayActivity target, View source) {
    this.target = target;

    View view;
    target.mUserPhoneView = Utils.findRequiredViewAsType(source, R.id.user_phone, "field 'mUserPhoneView'", TextView.class);
    target.mResetTime = Utils.findRequiredViewAsType(source, R.id.reset_time, "field 'mResetTime'", TextView.class);
    target.mUserIdView = Utils.findRequiredViewAsType(source, R.id.user_id, "field 'mUserIdView'", TextView.class);
    target.mOutofDateView = Utils.findRequiredViewAsType(source, R.id.outof_date, "field 'mOutofDateView'", TextView.class);
    target.mUserIconView = Utils.findRequiredViewAsType(source, R.id.user_icon, "field 'mUserIconView'", ImageView.class);
    target.mPayFeeView = Utils.findRequiredViewAsType(source, R.id.pay_fee, "field 'mPayFeeView'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.producet_list, "field 'mRecyclerView'", RecyclerView.class);
    target.mChargeActivity = Utils.findRequiredViewAsType(source, R.id.charge_activity, "field 'mChargeActivity'", TextView.class);
    // Fails if the layout has no pay_btn, rather than leaving the click unbound.
    view = Utils.findRequiredView(source, R.id.pay_btn, "method 'OnClick'");
    payBtnView = view;
    // Drops clicks that arrive right after another, so a double tap calls OnClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    PayActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserPhoneView = null;
    target.mResetTime = null;
    target.mUserIdView = null;
    target.mOutofDateView = null;
    target.mUserIconView = null;
    target.mPayFeeView = null;
    target.mRecyclerView = null;
    target.mChargeActivity = null;

    // payBtnView is kept only so its listener can be detached here.
    payBtnView.setOnClickListener(null);
    payBtnView = null;
  }
}
