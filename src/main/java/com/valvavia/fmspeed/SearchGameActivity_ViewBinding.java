/*
 * Connects SearchGameActivity's annotated fields to views found by id and routes clicks on the
 * cancel view to the activity's onClick, and unbind undoes both. Every lookup is required, so a
 * missing id or a view of the wrong type fails at bind time instead of leaving a null field to
 * fail later.
 */
package com.valvavia.fmspeed;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.NoGamePannel;
import com.valvavia.fmspeed.Control.SearchEdit;
import com.valvavia.fmspeed.Control.WrapContentControl;

public class SearchGameActivity_ViewBinding implements Unbinder {
  private SearchGameActivity target;

  /**
   * Kept so unbind can detach the click listener from the cancel view.
   */
  private View view7f0701a8;

  @UiThread
  public SearchGameActivity_ViewBinding(SearchGameActivity target) {
    // With no source view given, lookups search the whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchGameActivity_ViewBinding(final SearchGameActivity target, View source) {
    this.target = target;

    View view;
    target.mEditView = Utils.findRequiredViewAsType(source, R.id.text_edit, "field 'mEditView'", SearchEdit.class);
    target.mNoGamePannel = Utils.findRequiredViewAsType(source, R.id.no_game_pannel, "field 'mNoGamePannel'", NoGamePannel.class);
    target.mResultPannel = Utils.findRequiredView(source, R.id.result_pannel, "field 'mResultPannel'");
    target.mInitPannel = Utils.findRequiredView(source, R.id.init_pannel, "field 'mInitPannel'");
    target.mClearHistoryKey = Utils.findRequiredView(source, R.id.clear_history_key, "field 'mClearHistoryKey'");
    target.mHistoryPannel = Utils.findRequiredViewAsType(source, R.id.history_pannel, "field 'mHistoryPannel'", WrapContentControl.class);
    view = Utils.findRequiredView(source, R.id.text_cancel, "method 'onClick'");
    view7f0701a8 = view;
    // Repeated taps arriving too quickly are dropped before being forwarded to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchGameActivity target = this.target;
    // A second unbind call throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditView = null;
    target.mNoGamePannel = null;
    target.mResultPannel = null;
    target.mInitPannel = null;
    target.mClearHistoryKey = null;
    target.mHistoryPannel = null;

    // Removing the listener drops its reference to the activity along with the fields cleared
    // above.
    view7f0701a8.setOnClickListener(null);
    view7f0701a8 = null;
  }
}
