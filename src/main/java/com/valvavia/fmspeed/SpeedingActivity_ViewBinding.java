/*
 * Binds SpeedingActivity's view fields to views in its window and routes clicks on the tip text to
 * the activity's OnClick. The one-argument constructor uses the window's decor view as the lookup
 * root. The two-argument form finds each required ID, casts it to the field's type and assigns it.
 * unbind nulls every field, removes the tip-text click listener and clears the target, so it can
 * run only once.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.CircleProgressBar;

public class SpeedingActivity_ViewBinding implements Unbinder {
  private SpeedingActivity target;

  /**
   * Kept only so unbind can remove the click listener set on this view.
   */
  private View tipTextView;

  @UiThread
  public SpeedingActivity_ViewBinding(SpeedingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SpeedingActivity_ViewBinding(final SpeedingActivity target, View source) {
    this.target = target;

    View view;
    // The description names both the field and the method, so an error for a missing view says
    // which binding failed.
    view = Utils.findRequiredView(source, R.id.tip_text, "field 'mTipTextView' and method 'OnClick'");
    target.mTipTextView = Utils.castView(view, R.id.tip_text, "field 'mTipTextView'", TextView.class);
    tipTextView = view;
    // DebouncingOnClickListener filters out rapid repeated clicks before forwarding one click to
    // the activity's OnClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnClick(clicked);
      }
    });
    target.mGameIconView = Utils.findRequiredViewAsType(source, R.id.game_icon, "field 'mGameIconView'", ImageView.class);
    target.mGameNameView = Utils.findRequiredViewAsType(source, R.id.game_name, "field 'mGameNameView'", TextView.class);
    target.mLostPackageView = Utils.findRequiredViewAsType(source, R.id.lost_package_text, "field 'mLostPackageView'", TextView.class);
    target.mDelayTimeView = Utils.findRequiredViewAsType(source, R.id.delay_time_text, "field 'mDelayTimeView'", TextView.class);
    target.mStopView = Utils.findRequiredViewAsType(source, R.id.btn_stop, "field 'mStopView'", Button.class);
    target.mBtnRunGameView = Utils.findRequiredView(source, R.id.btn_rungame, "field 'mBtnRunGameView'");
    target.mProgressInfoSymbol = Utils.findRequiredViewAsType(source, R.id.speed_progress_info_percent, "field 'mProgressInfoSymbol'", TextView.class);
    target.mProgressInfoText = Utils.findRequiredViewAsType(source, R.id.speed_progress_info_text, "field 'mProgressInfoText'", TextView.class);
    target.mSpeedInfoPannel = Utils.findRequiredView(source, R.id.speed_progress_info, "field 'mSpeedInfoPannel'");
    target.mCircleProgressBar = Utils.findRequiredViewAsType(source, R.id.speed_progress_control, "field 'mCircleProgressBar'", CircleProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeedingActivity target = this.target;
    // A null target means unbind already ran, and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTipTextView = null;
    target.mGameIconView = null;
    target.mGameNameView = null;
    target.mLostPackageView = null;
    target.mDelayTimeView = null;
    target.mStopView = null;
    target.mBtnRunGameView = null;
    target.mProgressInfoSymbol = null;
    target.mProgressInfoText = null;
    target.mSpeedInfoPannel = null;
    target.mCircleProgressBar = null;

    // Removing the listener drops the anonymous listener's hold on the activity once the fields
    // are cleared.
    tipTextView.setOnClickListener(null);
    tipTextView = null;
  }
}
