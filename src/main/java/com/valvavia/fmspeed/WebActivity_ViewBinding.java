/*
 * Assigns WebActivity's web view and title bar fields from views found by id under a root view.
 * unbind clears both fields and rejects a second call.
 */
package com.valvavia.fmspeed;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.CustomWebView;
import com.valvavia.fmspeed.Control.TitleBar;

public class WebActivity_ViewBinding implements Unbinder {
  private WebActivity target;

  public WebActivity_ViewBinding(WebActivity target) {
    // The single-argument form uses the activity's decor view as the lookup root.
    this(target, target.getWindow().getDecorView());
  }

  public WebActivity_ViewBinding(WebActivity target, View source) {
    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mWebView'", CustomWebView.class);
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", TitleBar.class);
  }

  @Override
  public void unbind() {
    WebActivity target = this.target;
    // Calling unbind twice throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mTitleBar = null;
  }
}
