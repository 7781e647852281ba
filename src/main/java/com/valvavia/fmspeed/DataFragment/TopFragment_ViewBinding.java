/*
 * Attaches the view with id top_game_list to TopFragment.mGameView, failing if it is missing or
 * not a GridView. unbind clears that field and the target, so calling unbind a second time throws
 * IllegalStateException.
 */
package com.valvavia.fmspeed.DataFragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valvavia.fmspeed.Control.GridView;
import com.valvavia.fmspeed.R;

public class TopFragment_ViewBinding implements Unbinder {
  private TopFragment target;

  public TopFragment_ViewBinding(TopFragment target, View source) {
    this.target = target;

    target.mGameView = Utils.findRequiredViewAsType(source, R.id.top_game_list, "field 'mGameView'", GridView.class);
  }

  @Override
  public void unbind() {
    TopFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGameView = null;
  }
}
