/*
 * Connects the common_qa and qa_commit views to HelpQActivity.OnClick through debouncing
 * listeners. It keeps each view in a field so that unbind can remove its listener.
 */
package com.valvavia.fmspeed;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class HelpQActivity_ViewBinding implements Unbinder {
  private HelpQActivity target;

  private View view7f070081;

  private View view7f070142;

  @UiThread
  public HelpQActivity_ViewBinding(HelpQActivity target) {
    // With no source view given, the window's decor view is searched, so the content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HelpQActivity_ViewBinding(final HelpQActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.common_qa, "method 'OnClick'");
    view7f070081 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.qa_commit, "method 'OnClick'");
    view7f070142 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;


    // Removing the listeners stops later taps from reaching the activity once it is unbound.
    view7f070081.setOnClickListener(null);
    view7f070081 = null;
    view7f070142.setOnClickListener(null);
    view7f070142 = null;
  }
}
