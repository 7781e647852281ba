/*
 * Assigns SettingActivity's eight ArrowItem rows and its logout button from views found by id, and
 * forwards clicks on the logout button to the activity's OnClick; unbind clears all of them. Each
 * lookup is required, so a missing id or a view of the wrong type fails while binding instead of
 * leaving a null field.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.ArrowItem;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  /**
   * The logout button view, kept so unbind can remove its listener.
   */
  private View view7f0700fb;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // The single-argument form searches the activity's whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    target.mAboutVersion = Utils.findRequiredViewAsType(source, R.id.about_version, "field 'mAboutVersion'", ArrowItem.class);
    target.mRemindVersion = Utils.findRequiredViewAsType(source, R.id.remind_version, "field 'mRemindVersion'", ArrowItem.class);
    target.mChekcVersion = Utils.findRequiredViewAsType(source, R.id.check_version, "field 'mChekcVersion'", ArrowItem.class);
    target.mGfWeChartCode = Utils.findRequiredViewAsType(source, R.id.gf_wechart, "field 'mGfWeChartCode'", ArrowItem.class);
    target.mAutoRunGame = Utils.findRequiredViewAsType(source, R.id.auto_run_game, "field 'mAutoRunGame'", ArrowItem.class);
    target.mGuideView = Utils.findRequiredViewAsType(source, R.id.text_guide, "field 'mGuideView'", ArrowItem.class);
    target.mPersonStyle = Utils.findRequiredViewAsType(source, R.id.person_style, "field 'mPersonStyle'", ArrowItem.class);
    target.mMsgPush = Utils.findRequiredViewAsType(source, R.id.msg_push, "field 'mMsgPush'", ArrowItem.class);
    // The logout view is looked up once and serves both as the mLogoutBtn field, after a checked
    // cast to Button, and as the click source.
    view = Utils.findRequiredView(source, R.id.log_out_btn, "field 'mLogoutBtn' and method 'OnClick'");
    target.mLogoutBtn = Utils.castView(view, R.id.log_out_btn, "field 'mLogoutBtn'", Button.class);
    view7f0700fb = view;
    // Repeated taps arriving too quickly are dropped before reaching OnClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    // Unbinding twice throws because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAboutVersion = null;
    target.mRemindVersion = null;
    target.mChekcVersion = null;
    target.mGfWeChartCode = null;
    target.mAutoRunGame = null;
    target.mGuideView = null;
    target.mPersonStyle = null;
    target.mMsgPush = null;
    target.mLogoutBtn = null;

    // Detaching the listener drops its reference to the activity.
    view7f0700fb.setOnClickListener(null);
    view7f0700fb = null;
  }
}
