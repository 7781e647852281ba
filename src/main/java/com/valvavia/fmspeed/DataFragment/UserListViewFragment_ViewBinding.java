/*
 * Attaches the view with id game_list to UserListViewFragment.mGameView, failing if it is missing
 * or not a RecyclerView. unbind clears that field and the stored target, so a second unbind throws
 * IllegalStateException instead of running twice.
 */
package com.valvavia.fmspeed.DataFragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.R;

public class UserListViewFragment_ViewBinding implements Unbinder {
  private UserListViewFragment target;

  public UserListViewFragment_ViewBinding(UserListViewFragment target, View source) {
    this.target = target;

    target.mGameView = Utils.findRequiredViewAsType(source, R.id.game_list, "field 'mGameView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UserListViewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGameView = null;
  }
}
