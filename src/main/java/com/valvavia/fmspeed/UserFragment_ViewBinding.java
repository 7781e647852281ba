/*
 * Connects UserFragment to its inflated layout: the constructor looks up each view by id, assigns
 * it to the fragment's package-visible fields and routes clicks on the user panel to onClick.
 * unbind reverses this by clearing the fields and the listener, and it may be called only once.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.ArrowItem;

public class UserFragment_ViewBinding implements Unbinder {
  private UserFragment target;

  private View userPannelView;

  /**
   * A missing id or a wrong view type fails here, with the field name in the message, so the
   * layout and the fields must stay in step.
   */
  public UserFragment_ViewBinding(final UserFragment target, View source) {
    this.target = target;

    target.mArrowItemHelp = Utils.findRequiredViewAsType(source, R.id.help, "field 'mArrowItemHelp'", ArrowItem.class);
    target.mArrowItemSetting = Utils.findRequiredViewAsType(source, R.id.setting, "field 'mArrowItemSetting'", ArrowItem.class);
    target.mArrowItemVipCharge = Utils.findRequiredViewAsType(source, R.id.vip_charge, "field 'mArrowItemVipCharge'", ArrowItem.class);
    target.mLoginInfoPannel = Utils.findRequiredView(source, R.id.login_info_pannel, "field 'mLoginInfoPannel'");
    target.mUnLoginInfoPannel = Utils.findRequiredView(source, R.id.unlogin_info_pannel, "field 'mUnLoginInfoPannel'");
    target.mUserPhoneView = Utils.findRequiredViewAsType(source, R.id.user_phone, "field 'mUserPhoneView'", TextView.class);
    target.mResetTime = Utils.findRequiredViewAsType(source, R.id.reset_time, "field 'mResetTime'", TextView.class);
    target.mUserIconView = Utils.findRequiredViewAsType(source, R.id.user_icon, "field 'mUserIconView'", ImageView.class);
    target.mOutofDateView = Utils.findRequiredViewAsType(source, R.id.outof_date, "field 'mOutofDateView'", TextView.class);
    target.mTimeStatus = Utils.findRequiredViewAsType(source, R.id.time_status, "field 'mTimeStatus'", TextView.class);
    target.mTestUserImg = Utils.findRequiredViewAsType(source, R.id.test_user_img, "field 'mTestUserImg'", ImageView.class);
    target.mChargeAd = Utils.findRequiredViewAsType(source, R.id.charge_ad, "field 'mChargeAd'", ImageView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mWebView'", WebView.class);
    // The panel reference is kept only so that unbind can remove the listener. The debouncing
    // listener ignores clicks that come too close together before it calls target.onClick.
    View view = Utils.findRequiredView(source, R.id.user_pannel, "method 'onClick'");
    userPannelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UserFragment target = this.target;
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mArrowItemHelp = null;
    target.mArrowItemSetting = null;
    target.mArrowItemVipCharge = null;
    target.mLoginInfoPannel = null;
    target.mUnLoginInfoPannel = null;
    target.mUserPhoneView = null;
    target.mResetTime = null;
    target.mUserIconView = null;
    target.mOutofDateView = null;
    target.mTimeStatus = null;
    target.mTestUserImg = null;
    target.mChargeAd = null;
    target.mWebView = null;

    // Clearing the listener stops the panel from holding the fragment through the anonymous class.
    userPannelView.setOnClickListener(null);
    userPannelView = null;
  }
}
