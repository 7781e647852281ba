/*
 * Wires SuggestActivity's view fields and click handlers to the views under a given root. Each
 * required view is looked up by id and cast to the field's type, and a missing view throws with
 * the field name in its message. Taps on the submit and upload views go through
 * DebouncingOnClickListener into SuggestActivity.onClick, and those two views are kept so unbind
 * can detach their listeners. unbind nulls every bound field and may run only once.
 */
package com.valvavia.fmspeed;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SuggestActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind call sees the null and throws.
   */
  private SuggestActivity target;

  /**
   * Kept only so unbind can remove the click listener from the qa_commit view.
   */
  private View view7f070142;

  /**
   * Kept only so unbind can remove the click listener from the upload_pic view.
   */
  private View view7f0701cb;

  @UiThread
  public SuggestActivity_ViewBinding(SuggestActivity target) {
    // Uses the window's decor view as the root, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SuggestActivity_ViewBinding(final SuggestActivity target, View source) {
    this.target = target;

    View view;
    target.mEditView = Utils.findRequiredViewAsType(source, R.id.content_text, "field 'mEditView'", EditText.class);
    target.mTextNumView = Utils.findRequiredViewAsType(source, R.id.text_num, "field 'mTextNumView'", TextView.class);
    target.mPic0 = Utils.findRequiredViewAsType(source, R.id.pic_0, "field 'mPic0'", ImageView.class);
    target.mPic0Pannel = Utils.findRequiredView(source, R.id.pic_0_pannel, "field 'mPic0Pannel'");
    target.mDelPic0 = Utils.findRequiredView(source, R.id.del_pic0, "field 'mDelPic0'");
    target.mPic1 = Utils.findRequiredViewAsType(source, R.id.pic_1, "field 'mPic1'", ImageView.class);
    target.mPic1Pannel = Utils.findRequiredView(source, R.id.pic_1_pannel, "field 'mPic1Pannel'");
    target.mDelPic1 = Utils.findRequiredView(source, R.id.del_pic1, "field 'mDelPic1'");
    target.mPic2 = Utils.findRequiredViewAsType(source, R.id.pic_2, "field 'mPic2'", ImageView.class);
    target.mPic2Pannel = Utils.findRequiredView(source, R.id.pic_2_pannel, "field 'mPic2Pannel'");
    target.mDelPic2 = Utils.findRequiredView(source, R.id.del_pic2, "field 'mDelPic2'");
    target.mTagList = Utils.findRequiredViewAsType(source, R.id.tag_list, "field 'mTagList'", RecyclerView.class);
    target.mUserPhone = Utils.findRequiredViewAsType(source, R.id.user_phone, "field 'mUserPhone'", EditText.class);
    // qa_commit is both a bound field and a click target, so it is looked up once as a plain View,
    // then cast for the field and given the listener.
    view = Utils.findRequiredView(source, R.id.qa_commit, "field 'mQaCommit' and method 'onClick'");
    target.mQaCommit = Utils.castView(view, R.id.qa_commit, "field 'mQaCommit'", TextView.class);
    view7f070142 = view;
    // The debouncing wrapper ignores rapid repeated taps before forwarding one to the activity's
    // onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // upload_pic has no field, only a click handler.
    view = Utils.findRequiredView(source, R.id.upload_pic, "method 'onClick'");
    view7f0701cb = view;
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
    SuggestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditView = null;
    target.mTextNumView = null;
    target.mPic0 = null;
    target.mPic0Pannel = null;
    target.mDelPic0 = null;
    target.mPic1 = null;
    target.mPic1Pannel = null;
    target.mDelPic1 = null;
    target.mPic2 = null;
    target.mPic2Pannel = null;
    target.mDelPic2 = null;
    target.mTagList = null;
    target.mUserPhone = null;
    target.mQaCommit = null;

    // Removing the listeners drops their references to the released activity.
    view7f070142.setOnClickListener(null);
    view7f070142 = null;
    view7f0701cb.setOnClickListener(null);
    view7f0701cb = null;
  }
}
