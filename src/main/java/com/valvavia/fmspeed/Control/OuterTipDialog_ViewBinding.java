package com.valvavia.fmspeed.Control;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.R;

public class OuterTipDialog_ViewBinding implements Unbinder {
  private OuterTipDialog target;

  public OuterTipDialog_ViewBinding(OuterTipDialog target) {
    // Searches the dialog window's decor view, so the dialog must already have its content view
    // set when this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  public OuterTipDialog_ViewBinding(OuterTipDialog target, View source) {
    this.target = target;

    target.mTextViewContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mTextViewContent'", TextView.class);
    target.mDownloadBtn = Utils.findRequiredViewAsType(source, R.id.download, "field 'mDownloadBtn'", Button.class);
    target.mGameImage = Utils.findRequiredViewAsType(source, R.id.game_img, "field 'mGameImage'", ImageView.class);
    target.mGamePackageName = Utils.findRequiredViewAsType(source, R.id.game_package_name, "field 'mGamePackageName'", TextView.class);
    target.mGameVersion = Utils.findRequiredViewAsType(source, R.id.game_version, "field 'mGameVersion'", TextView.class);
  }

  @Override
  public void unbind() {
    OuterTipDialog target = this.target;
    // A second unbind throws, because target is cleared on the first call. After unbinding, the
    // dialog's view fields are null, and any later use of them in the dialog fails.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextViewContent = null;
    target.mDownloadBtn = null;
    target.mGameImage = null;
    target.mGamePackageName = null;
    target.mGameVersion = null;
  }
}
