/*
 * Fills BottomDialog's content text field by finding the content_text view in the dialog window's
 * decor view, and clears that field again on unbind.
 */
package com.valvavia.fmspeed.Control;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.R;

public class BottomDialog_ViewBinding implements Unbinder {
  private BottomDialog target;

  public BottomDialog_ViewBinding(BottomDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public BottomDialog_ViewBinding(BottomDialog target, View source) {
    this.target = target;

    target.mContentText = Utils.findRequiredViewAsType(source, R.id.content_text, "field 'mContentText'", TextView.class);
  }

  @Override
  public void unbind() {
    BottomDialog target = this.target;
    // A second unbind fails here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentText = null;
  }
}
