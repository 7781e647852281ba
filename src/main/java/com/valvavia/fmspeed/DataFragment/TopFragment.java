/*
 * Shows the top games in a grid and keeps that grid in step with data held by GameDataManager.
 * onCreateView binds the grid, builds the adapter over the top list and registers for EventBus
 * events, and onDestroyView undoes the binding and the registration. On resume it redraws and
 * posts a retry request if the full list or the top list is still empty. List-loaded and timer
 * events redraw the whole grid, status-change events redraw only the affected cells, and taps go
 * to GameOPManager with the tapped game's id.
 */
package com.valvavia.fmspeed.DataFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valvavia.fmspeed.Adapter.GridGameListAdapter;
import com.valvavia.fmspeed.Control.GridView;
import com.valvavia.fmspeed.EventBusData.GameTimeFreeUpdate;
import com.valvavia.fmspeed.EventBusData.RetryNetReq;
import com.valvavia.fmspeed.EventBusData.TopGameListOk;
import com.valvavia.fmspeed.EventBusData.UserGamesStatusChange;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.GameOPManager;
import com.valvavia.fmspeed.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopFragment extends Fragment implements GridGameListAdapter.IGameClick {

    /**
     * Stays null until onCreateView runs, which is why onResume and the refresh handlers check it
     * before use.
     */
    GridGameListAdapter mAdapter;
    private Unbinder mUnbinder;
    @BindView(R.id.top_game_list)
    GridView mGameView;


    public TopFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        // The adapter gets the list GameDataManager returns for E_DATA_TOP and reports taps back
        // through onClick.
        mAdapter = new GridGameListAdapter(getContext(), GameDataManager.getIns().getGames(GameDataManager.EDataType.E_DATA_TOP), this::onClick);
        mGameView.setAdapter(mAdapter);
        // Registration comes after the adapter and grid exist, so no handler can run against
        // missing views; onDestroyView unregisters so events stop reaching a fragment whose views
        // are unbound.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 解除绑定
        mUnbinder.unbind();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // The full list is requested first, and the top list only once the full list is present,
        // so at most one retry is posted per resume. Example: both empty posts only
        // ERTY_REQ_GETGAMELIST; full loaded but top empty posts only ERTY_REQ_GETTOPGAMELIST.
        if (GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL)) {
            EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETGAMELIST));
        }
        if (!GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL) &&
                GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_TOP)) {
            EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETTOPGAMELIST));
        }
    }


    @Override
    public void onClick(View view, int pos) {
        // A null item means the tap starts nothing.
        final GameDataManager.GameItem pItem = mAdapter.getItem(pos);
        if (pItem == null)
            return;

        // Starting the game is handed to GameOPManager with the activity, the tapped view and the
        // game id.
        GameOPManager.getIns().OnGamePaly(getActivity(), view, pItem.game_id);

    }


    /**
     * Runs on the main thread because it touches the adapter; every cell is redrawn once the top
     * list is reported loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnTopGameListOk(TopGameListOk topGameListOk) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Also redraws every cell on the main thread, here after a timer-related update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnTimeFreeUpdate(GameTimeFreeUpdate gameTimeFreeUpdate) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    //订阅方法，参数跟eventbus完全一致  就是当有接收数据的时候会触发这个方法
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnGameStatusChange(UserGamesStatusChange userGamesStatusChange) {
        // Entries in mChangList mean different things by ncustomStatus: with 0 each is an index
        // into the user list, otherwise each is a game id. Each entry is turned into a game, that
        // game's cell in this grid is found by id, and only that cell is redrawn.
        if (userGamesStatusChange.mChangList == null)
            return;

        GameDataManager.GameItem pItem;
        for (int i = 0; i < userGamesStatusChange.mChangList.size(); i++) {
            int pos = userGamesStatusChange.mChangList.get(i);
            pItem = null;
            try {
                // Example: status 0 with entry 3 redraws the grid cell holding user-list item 3's
                // game; status 5 with entry 57 looks up game 57, first with true and then with
                // false.
                if (userGamesStatusChange.ncustomStatus == 0) {
                    List<GameDataManager.GameItem> pGamelist = GameDataManager.getIns().getGames(GameDataManager.EDataType.E_DATA_USER);
                    // Out-of-range indexes leave pItem null, so the entry is skipped rather than
                    // throwing.
                    if (pos >= 0 && pos < pGamelist.size())
                        pItem = pGamelist.get(pos);
                    if (pItem != null) {
                        int iPos = mAdapter.getItemIndex(pItem.game_id);
                        // -1 means the game is not in this grid, so there is no cell to redraw.
                        if (iPos != -1) {
                            mAdapter.notifyItemChanged(iPos);
                        }
                    }
                } else {
                    pItem = GameDataManager.getIns().getByGameID(pos, true);
                    if (pItem != null) {
                        int iPos = mAdapter.getItemIndex(pItem.game_id);
                        if (iPos != -1) {
                            mAdapter.notifyItemChanged(iPos);
                        }
                    } else {
                        pItem = GameDataManager.getIns().getByGameID(pos, false);
                        if (pItem != null) {
                            int iPos = mAdapter.getItemIndex(pItem.game_id);
                            if (iPos != -1) {
                                mAdapter.notifyItemChanged(iPos);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure on one entry is printed and the loop goes on with the next entry.
                ex.printStackTrace();
            }


        }

    }
}
