/*
 * Connects SpeedFragment's view fields to the views in its inflated layout, then clears them
 * again. The constructor looks up each required ID in the root view and assigns it, casting when
 * the field has a specific type. unbind nulls every field and drops the target.
 */
package com.valvavia.fmspeed;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.NoGamePannel;
import com.valvavia.fmspeed.Control.SearchEdit;

public class SpeedFragment_ViewBinding implements Unbinder {
  private SpeedFragment target;

  @UiThread
  public SpeedFragment_ViewBinding(SpeedFragment target, View source) {
    this.target = target;

    target.mWorkPage = Utils.findRequiredView(source, R.id.work_page, "field 'mWorkPage'");
    target.mNetErrPage = Utils.findRequiredView(source, R.id.net_err_page, "field 'mNetErrPage'");
    target.mNoGamePannel = Utils.findRequiredViewAsType(source, R.id.no_game_pannel, "field 'mNoGamePannel'", NoGamePannel.class);
    target.mSerchEdit = Utils.findRequiredViewAsType(source, R.id.text_edit, "field 'mSerchEdit'", SearchEdit.class);
    target.mNoUserGamePannel = Utils.findRequiredView(source, R.id.no_user_game, "field 'mNoUserGamePannel'");
    target.mBtnGoGamePage = Utils.findRequiredView(source, R.id.go_gamepage, "field 'mBtnGoGamePage'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeedFragment target = this.target;
    // The target field doubles as the bound flag, so calling unbind a second time throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWorkPage = null;
    target.mNetErrPage = null;
    target.mNoGamePannel = null;
    target.mSerchEdit = null;
    target.mNoUserGamePannel = null;
    target.mBtnGoGamePage = null;
  }
}
