package com.valvavia.fmspeed.Control;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.R;

public class PolicyDialog_ViewBinding implements Unbinder {
  private PolicyDialog target;

  public PolicyDialog_ViewBinding(PolicyDialog target) {
    // Searches the dialog window's decor view, so PolicyDialog must have set its content view
    // first.
    this(target, target.getWindow().getDecorView());
  }

  public PolicyDialog_ViewBinding(PolicyDialog target, View source) {
    this.target = target;

    target.mTextViewContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mTextViewContent'", TextView.class);
    target.mBtnAgree = Utils.findRequiredViewAsType(source, R.id.agree, "field 'mBtnAgree'", Button.class);
    target.mBtnDisAgree = Utils.findRequiredViewAsType(source, R.id.disagree, "field 'mBtnDisAgree'", Button.class);
  }

  @Override
  public void unbind() {
    PolicyDialog target = this.target;
    // A second unbind throws, because target is cleared on the first call. Afterwards the dialog's
    // button fields are null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextViewContent = null;
    target.mBtnAgree = null;
    target.mBtnDisAgree = null;
  }
}
