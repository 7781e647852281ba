/*
 * Connects UserInfoActivity's annotated fields to views found by id under a root view, and routes
 * clicks on the logout button to the activity's OnClick. unbind reverses this by clearing the
 * fields and the listener, and it may only run once.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.ArrowItem;

public class UserInfoActivity_ViewBinding implements Unbinder {
  private UserInfoActivity target;

  /**
   * Holds the logout button so that unbind can detach its listener.
   */
  private View view7f0700fb;

  public UserInfoActivity_ViewBinding(UserInfoActivity target) {
    // The single-argument form uses the activity's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public UserInfoActivity_ViewBinding(final UserInfoActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the layout or has a different type.
    target.mArrowItemUserId = Utils.findRequiredViewAsType(source, R.id.user_id, "field 'mArrowItemUserId'", ArrowItem.class);
    target.mArrowItemUserPhone = Utils.findRequiredViewAsType(source, R.id.user_phone, "field 'mArrowItemUserPhone'", ArrowItem.class);
    target.mArrowItemUserResetTime = Utils.findRequiredViewAsType(source, R.id.user_reset_time, "field 'mArrowItemUserResetTime'", ArrowItem.class);
    target.mArrowItemUserOutofDate = Utils.findRequiredViewAsType(source, R.id.uesrr_outof_date, "field 'mArrowItemUserOutofDate'", ArrowItem.class);
    target.mUserIconView = Utils.findRequiredViewAsType(source, R.id.user_icon, "field 'mUserIconView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.log_out_btn, "method 'OnClick'");
    view7f0700fb = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession, so one fast
    // double tap calls OnClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UserInfoActivity target = this.target;
    // A second unbind throws, because the target has already been set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mArrowItemUserId = null;
    target.mArrowItemUserPhone = null;
    target.mArrowItemUserResetTime = null;
    target.mArrowItemUserOutofDate = null;
    target.mUserIconView = null;

    view7f0700fb.setOnClickListener(null);
    view7f0700fb = null;
  }
}
