/*
 * Reuses the parent list screen for the full game catalogue by overriding the data type and
 * display flags its adapter is built from.
 */
package com.valvavia.fmspeed.DataFragment;

import com.valvavia.fmspeed.Adapter.GameListAdapter;
import com.valvavia.fmspeed.Manager.GameDataManager;

public class AllGameListFragment extends UserListViewFragment {


    @Override
    public GameDataManager.EDataType getDataType() {
        return GameDataManager.EDataType.E_DATA_ALL;
    }

    @Override
    public int getShowFlags() {
        return GameListAdapter.SHOWFLAGS_LABEL;
    }
}
