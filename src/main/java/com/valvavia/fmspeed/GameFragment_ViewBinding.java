/*
 * Finds the fragment's error page and WebView by id in the inflated view and assigns them to its
 * fields. It fails if either view is missing or has the wrong type. unbind sets both fields back
 * to null.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.NetErrorPage;

public class GameFragment_ViewBinding implements Unbinder {
  private GameFragment target;

  @UiThread
  public GameFragment_ViewBinding(GameFragment target, View source) {
    this.target = target;

    target.mNetErrPage = Utils.findRequiredViewAsType(source, R.id.net_err_page, "field 'mNetErrPage'", NetErrorPage.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    GameFragment target = this.target;
    // target is cleared on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNetErrPage = null;
    target.mWebView = null;
  }
}
