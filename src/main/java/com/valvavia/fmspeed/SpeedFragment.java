/*
 * Shows the user's added games in a child list fragment and keeps that list, its empty-state
 * panels and the network error page in step with EventBus events. onCreateView inflates the
 * layout, binds the views, wires the adapter's size callback, the delete callback, the search box
 * and the go-to-games button, then registers with the default EventBus. onDestroyView unbinds and
 * unregisters, so the subscriber methods run on the main thread only between those two calls.
 * Package install, change and removal events are mapped to game IDs through GameDataManager, and
 * removals share delUserItem with the list's delete callback. Each change to the user list
 * refreshes the adapter, posts UserGameListChange and recomputes whether the no-user-game panel
 * shows.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valvavia.fmspeed.Adapter.GameListAdapter;
import com.valvavia.fmspeed.Control.NoGamePannel;
import com.valvavia.fmspeed.Control.SearchEdit;
import com.valvavia.fmspeed.DataFragment.UserListViewFragment;
import com.valvavia.fmspeed.EventBusData.AddUserGame;
import com.valvavia.fmspeed.EventBusData.AppStatusChange;
import com.valvavia.fmspeed.EventBusData.NetStatuInfo;
import com.valvavia.fmspeed.EventBusData.StartWaitTask;
import com.valvavia.fmspeed.EventBusData.SwitchPager;
import com.valvavia.fmspeed.EventBusData.UserGameListChange;
import com.valvavia.fmspeed.EventBusData.UserGameListOK;
import com.valvavia.fmspeed.EventBusData.UserGamesStatusChange;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.GameOPManager;
import com.valvavia.fmspeed.Manager.HistoryKeyManager;
import com.valvavia.fmspeed.ResponseModal.HandleResponse;
import com.valvavia.fmspeed.SpeedModal.SpeedX;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeedFragment extends Fragment {
    /**
     * Child list fragment found by ID in onCreateView; its adapter supplies filtering, item lookup
     * and the size callback used below.
     */
    UserListViewFragment mSpeedView;
    /**
     * Main content, shown only while OnNetStatusChanged reports the network available; mNetErrPage
     * always gets the opposite visibility.
     */
    @BindView(R.id.work_page)
    View mWorkPage;
    /**
     * Shown whenever the list adapter reports a data size of zero or less.
     */
    @BindView(R.id.no_game_pannel)
    NoGamePannel mNoGamePannel;
    @BindView(R.id.net_err_page)
    View mNetErrPage;
    @BindView(R.id.text_edit)
    SearchEdit mSerchEdit;
    /**
     * Shown when GameDataManager holds no user data; recomputed after each add, delete, list load
     * and resume.
     */
    @BindView(R.id.no_user_game)
    View mNoUserGamePannel;
    @BindView(R.id.go_gamepage)
    View mBtnGoGamePage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_speed, container, false);
        // The unbinder is kept so onDestroyView can clear the bound view fields.
        mUnbinder = ButterKnife.bind(this, rootView);

        // The cast assumes the fragment at R.id.speed_view is a UserListViewFragment declared in
        // this layout; it must be found here, because getAdapter is called on it right away.
        mSpeedView = (UserListViewFragment)getChildFragmentManager().findFragmentById(R.id.speed_view);
        mSpeedView.getAdapter().setListDataSizeListener(new GameListAdapter.IListDataSizeListener() {
            @Override
            public void OnDataSizeChange(int size) {
                // A size of 0 shows the no-game panel; any positive size hides it again.
                if(size <= 0){
                    mNoGamePannel.setVisibility(View.VISIBLE);
                }else{
                    mNoGamePannel.setVisibility(View.GONE);
                }
            }
        });
        mSpeedView.setUserListEvent(new UserListViewFragment.IUserListEvent() {
            @Override
            public void onDelUserGameId(int id) {
                delUserItem(id);
            }
        });

        // The return value is discarded; the call only touches the SpeedX instance before
        // registration, ahead of the handlers that use it.
        SpeedX.getIns();
        // Registering after the views are bound matters because the sticky NetStatuInfo is
        // delivered at once on registration and OnNetStatusChanged writes to those views.
        EventBus.getDefault().register(this);

        mSerchEdit.setSearchListener(new SearchEdit.ISearch() {
            @Override
            public void onSearch(String key) {
                // Filtering is done by the adapter; each searched key is also saved to the history
                // list.
                mSpeedView.getAdapter().setFilterKey(key);
                //保存搜索历史
                HistoryKeyManager.getIns().addKey(key);
            }
        });

        // Tapping the text field opens SearchGameActivity rather than editing inline.
        mSerchEdit.getEditView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getActivity(), SearchGameActivity.class);
                startActivity(it);
            }
        });

        mBtnGoGamePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new SwitchPager(0));//切换到游戏首页
            }
        });

        return rootView;
    }

    private Unbinder mUnbinder;

    @Override
    public void onDestroyView(){
        // After unbind the bound view fields are null, so unregistering here keeps later events
        // from reaching handlers that would use them.
        super.onDestroyView();
        mUnbinder.unbind();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onResume(){
        super.onResume();
        // Refreshes the whole list on return, since game data may have changed while the fragment
        // was hidden.
        if(mSpeedView.getAdapter() != null)
            mSpeedView.getAdapter().notifyDataSetChanged();

        mNoUserGamePannel.setVisibility(GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_USER) ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUserListOk(UserGameListOK okEvent) {
        if(mSpeedView.getAdapter() != null)
            mSpeedView.getAdapter().notifyDataSetChanged();

        mNoUserGamePannel.setVisibility(GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_USER) ? View.VISIBLE : View.GONE);
    }

    /**
     * One package can map to several game IDs, so each entry is handled in turn; a null map means
     * no known game and nothing is done.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnAppStatusChanged(AppStatusChange event){
        //先根据包名换取游戏ID
        HashMap<Integer, GameDataManager.GameItem> gamesMap = GameDataManager.getIns().getGameIdByPackage(event._package);
        if(gamesMap == null)
            return;

        for (Map.Entry<Integer, GameDataManager.GameItem> m : gamesMap.entrySet()) {
            // On removal, an active speed session is stopped first if it belongs to this game,
            // then the game is deleted from the user list.
            if(event._action.equals(Intent.ACTION_PACKAGE_REMOVED)){
                if(SpeedX.getIns().getSpeedControl().IsSpeeding() && SpeedX.getIns().getSpeedControl().getGameId() == m.getKey()){
                    SpeedX.getIns().getSpeedControl().stopSpeed();
                }
                delUserItem(m.getKey());

            }else if(event._action.equals(Intent.ACTION_PACKAGE_ADDED) || event._action.equals(Intent.ACTION_PACKAGE_CHANGED)){
                // On install or change, the force-update flag is reset to its original value,
                // OnGamePaly is called, any download is stopped and its task info deleted.
                m.getValue().isForceUpdate = m.getValue().isForceUpdateOrigin;
                GameOPManager.getIns().OnGamePaly(getActivity(), null, m.getValue().game_id, true, true, false);
                SpeedX.getIns().DoDownload(SpeedX.SPEEDX_OPTYPE_STOP, m.getValue().game_id, m.getValue().getName(), m.getValue().resourceUrl);
                SpeedX.getIns().deleteTaskInfo(m.getValue().game_id, "");
            }
        }
    }

    /**
     * Sticky, so the latest network state also arrives on registration. INVISIBLE rather than GONE
     * keeps each page's layout space while hidden.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void OnNetStatusChanged(NetStatuInfo event){
        mNetErrPage.setVisibility(event.isNetAvaible() ? View.INVISIBLE : View.VISIBLE);
        mWorkPage.setVisibility(event.isNetAvaible() ? View.VISIBLE : View.INVISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnAddUserGame(AddUserGame userGame){
        // A game ID of -1 means no game, and the event is ignored.
        if(userGame.gameID != -1){
            //更新此游戏为用户添加状态
            GameDataManager.GameItem g = GameDataManager.getIns().getByGameID(userGame.gameID, true);
            if(g != null){
                // Passing true marks the item as user-added; delUserItem passes false for the
                // reverse.
                HandleResponse.updateGameItem(g, true);
                mSpeedView.getAdapter().notifyDataSetChanged();
                //更新状态
                GameOPManager.NotifyGameStatusChange(g.game_id);
                //更新最近游戏
                EventBus.getDefault().post(new UserGameListChange());
            }
            mNoUserGamePannel.setVisibility(GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_USER) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removes a user game by ID; -1 is ignored. The cleanup runs only when the item is found and
     * delGameByGameID returns true, but the empty-state panel is recomputed either way.
     */
    private void delUserItem(int gid){
        if(gid == -1){
            return;
        }
        GameDataManager.GameItem g = GameDataManager.getIns().getByGameID(gid, true);
        //先从数据源删除
        if(g != null && GameDataManager.getIns().delGameByGameID(g.game_id, true)) {
            //删除后续的资源
            g.lTotalSize = 0;
            g.lCurrentSize = 0;
            SpeedX.getIns().DoDownload(SpeedX.SPEEDX_OPTYPE_STOP, g.game_id, g.getName(), g.resourceUrl);
            // Unlike OnAppStatusChanged, the item's process name is passed when deleting task
            // info.
            SpeedX.getIns().deleteTaskInfo(g.game_id, g.processName);

            HandleResponse.updateGameItem(g, false);
            //更新最近游戏
            EventBus.getDefault().post(new UserGameListChange());
            mSpeedView.getAdapter().notifyDataSetChanged();
            //更新状态
            GameOPManager.NotifyGameStatusChange(g.game_id);
        }
        mNoUserGamePannel.setVisibility(GameDataManager.getIns().isEmpty(GameDataManager.EDataType.E_DATA_USER) ? View.VISIBLE : View.GONE);
    }

    /**
     * Status 0 asks the adapter to map the whole changed-ID list to positions in one call; any
     * other status looks up each ID on its own and skips -1, meaning not shown. Both refresh
     * single rows, not the whole list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnGameStatusChange(UserGamesStatusChange gameStatus) {
        if (gameStatus.ncustomStatus == 0) {
            if(mSpeedView.getAdapter() != null) {
                if (gameStatus.mChangList != null) {
                    List<Integer> posList = mSpeedView.getAdapter().filderDataIndex(gameStatus.mChangList);
                    for (int i = 0; i < posList.size(); i++)
                        mSpeedView.getAdapter().notifyItemChanged(posList.get(i));
                }
            }
        }else{
            for (int i = 0; i < gameStatus.mChangList.size(); i++) {
                int gid = gameStatus.mChangList.get(i);
                int idx = mSpeedView.getAdapter().getItemIndex(gid);
                if (idx != -1) {
                    mSpeedView.getAdapter().notifyItemChanged(idx);
                }
            }
        }
    }

    /**
     * Only the first startSize IDs in gameList are handled; e.g. startSize 2 with IDs [5, 7, 9]
     * handles 5 and 7. Missing games and games not in WAIT status are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnStartWaitTask(StartWaitTask task){
        for(int i = 0; i < task.startSize; i++){
            GameDataManager.GameItem g = GameDataManager.getIns().getByGameID(task.gameList.get(i), true);
            if(g == null){
                continue;
            }
            if(g.getGameStatus() == GameDataManager.GAME_STATUS_WAIT){
                // The status moves from WAIT to UNDOWNLOAD before OnGamePaly is called to start
                // the game.
                g.setGameStatus(GameDataManager.GAME_STATUS_UNDOWNLOAD);
                GameOPManager.getIns().OnGamePaly(getActivity(), null, g.game_id, false, false, false);
            }
        }
    }
}
