/*
 * Lists games in a vertical RecyclerView and serves as a base screen: subclasses override
 * getDataType and getShowFlags to change the data and display flags given to GameListAdapter.
 * Creation binds the view, builds the adapter and registers for EventBus events, and destroying
 * the view unbinds and unregisters. On resume it refreshes install status, redraws, and posts a
 * retry request for whichever game list is still missing. Adapter callbacks send delete requests,
 * after guard dialogs, to a listener set with setUserListEvent, and play requests to
 * GameOPManager; bus events redraw the whole list or only the changed rows.
 */
package com.valvavia.fmspeed.DataFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valvavia.fmspeed.Adapter.GameListAdapter;
import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.EventBusData.GameTimeFreeUpdate;
import com.valvavia.fmspeed.EventBusData.RetryNetReq;
import com.valvavia.fmspeed.EventBusData.TopGameListOk;
import com.valvavia.fmspeed.EventBusData.UserGamesStatusChange;
import com.valvavia.fmspeed.Manager.DomainConfig;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.GameOPManager;
import com.valvavia.fmspeed.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 */
public class UserListViewFragment extends Fragment implements GameListAdapter.ISpeedGameListAdapterEventListener {

    GameListAdapter mAdapter;
    private Unbinder mUnbinder;
    /**
     * Optional; while unset, a delete that passes every check in OnDelItems has no effect.
     */
    private IUserListEvent mIUserListEvent = null;

    public UserListViewFragment() {
        // Required empty public constructor
    }

    @BindView(R.id.game_list)
    RecyclerView mGameView;

    /**
     * Receives the id of a game whose delete passed the checks in OnDelItems; what happens to the
     * game is up to the implementer.
     */
    public interface IUserListEvent {
        void onDelUserGameId(int gameid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        // This is the only place in this class where getDataType and getShowFlags are read, so
        // overrides take effect when the view is created.
        mAdapter = new GameListAdapter(getActivity(), getDataType(), getShowFlags(), this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The cast relies on the RecyclerView having a SimpleItemAnimator. Turning off change
        // animations keeps a row from cross-fading when OnGameStatusChange redraws it with
        // notifyItemChanged.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) mGameView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        mGameView.setLayoutManager(linearLayoutManager);
        mGameView.setAdapter(mAdapter);
        // Registration follows adapter setup, so handlers that use mAdapter never see a missing
        // adapter while registered.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * The default data set is the user's own games; AllGameListFragment overrides it with the full
     * list.
     */
    public GameDataManager.EDataType getDataType() {
        return GameDataManager.EDataType.E_DATA_USER;
    }

    public int getShowFlags() {
        return GameListAdapter.SHOWFLAGS_ALL;
    }

    public void setUserListEvent(IUserListEvent event) {
        mIUserListEvent = event;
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
        // Install status is updated before the redraw below so the redrawn rows show the current
        // state.
        GameDataManager.getIns().updateInstallingStatus();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Only one of these two retries can fire: the top list is requested only when the full
        // list is already present and the top list is empty.
        if (GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL)) {
            EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETGAMELIST));
        }
        if (!GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_ALL) &&
                GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_TOP)) {
            EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETTOPGAMELIST));
        }
    }

    public GameListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void OnDelItems(int pos) {
        // A position with no item stops the delete here.
        final GameDataManager.GameItem pItem = mAdapter.getItem(pos);
        if (pItem == null)
            return;

        // A game that is speeding cannot be deleted; a one-button dialog that cannot be dismissed
        // by an outside touch says so, and the listener is not called.
        if (pItem.isSpeeding()) {
            AskDialog dialog = new AskDialog(getActivity());
            dialog.setMessage("游戏正在加速中，无法删除");
            dialog.setPositiveText("确定");
            dialog.showNegativeButton(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }

        // In debug builds, the built-in test game is blocked the same way.
        if (DomainConfig.isDebug && pItem.game_id == GameDataManager.getIns().getTestGameId()) {
            AskDialog dialog = new AskDialog(getActivity());
            dialog.setMessage("内置测试游戏无法删除");
            dialog.setPositiveText("确定");
            dialog.showNegativeButton(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }

        // Only after both checks pass does the game id go to the listener.
        if (mIUserListEvent != null) {
            mIUserListEvent.onDelUserGameId(pItem.game_id);
        }
    }


    @Override
    public void OnGamePaly(View view, int pos, boolean isGameid) {
        int gameid = -1;
        if (!isGameid) {
            final GameDataManager.GameItem pItem = mAdapter.getItem(pos);
            if (pItem != null)
                gameid = pItem.game_id;
        } else {
            gameid = pos;
        }

        GameOPManager.getIns().OnGamePaly(getActivity(), view, gameid);
    }


    /**
     * Runs on the main thread and redraws every row once the top list is reported loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnTopGameListOk(TopGameListOk topGameListOk) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws every row on the main thread after a timer-related update.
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
        // With ncustomStatus 0 each mChangList entry is a user-list index; with any other value it
        // is a game id, tried with true and then with false. Each game found is mapped to its row
        // here by id, and only that row is redrawn.
        if (userGamesStatusChange.mChangList == null)
            return;

        GameDataManager.GameItem pItem;
        for (int i = 0; i < userGamesStatusChange.mChangList.size(); i++) {
            int pos = userGamesStatusChange.mChangList.get(i);
            pItem = null;
            try {
                if (userGamesStatusChange.ncustomStatus == 0) {
                    List<GameDataManager.GameItem> pGamelist = GameDataManager.getIns().getGames(GameDataManager.EDataType.E_DATA_USER);
                    // Out-of-range indexes leave pItem null, so the entry is skipped.
                    if (pos >= 0 && pos < pGamelist.size())
                        pItem = pGamelist.get(pos);
                    if (pItem != null) {
                        int iPos = mAdapter.getItemIndex(pItem.game_id);
                        // -1 means the game is not listed in this fragment's adapter.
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
                // An error on one entry is printed and the remaining entries are still handled.
                ex.printStackTrace();
            }


        }

    }
}
