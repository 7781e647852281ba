/*
 * Runs a one-second poll on the main thread that brings each user game's status in line with the
 * installed package version, the speed control's current game id and the downloader's task state.
 * It then posts UserGamesStatusChange for the changed rows, and StartWaitTask when download slots
 * are free. mIng_game counts running downloads against SPEEDX_MAXSIZE_TASK: DoDownload adds and
 * removes ids, and the poll removes finished, paused or failed ones. The poll reads mSpeedControl
 * without a null check, so CreateSpeedControl is expected to have been called before ticks arrive.
 */
package com.valvavia.fmspeed.SpeedModal;

import android.content.Context;

import com.valvavia.fmspeed.Downloader.DownloadManager;
import com.valvavia.fmspeed.Downloader.TaskInfo;
import com.valvavia.fmspeed.EventBusData.OPGame;
import com.valvavia.fmspeed.EventBusData.StartWaitTask;
import com.valvavia.fmspeed.EventBusData.UserGamesStatusChange;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.RocketApp;
import com.valvavia.fmspeed.util.AsyncLogger;
import com.valvavia.fmspeed.util.PackageTool;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class SpeedX {
    public static final int SPEEDX_OPTYPE_START = 1;    //开始下载
    public static final int SPEEDX_OPTYPE_STOP = 2;     //停止下载
    public static final int SPEEDX_MAXSIZE_TASK = 3;  //默认同时下载上限

    /**
     * Keys and values are both the game id, so the map acts as a set whose size is the count of
     * running downloads.
     */
    private ConcurrentHashMap<Integer, Integer> mIng_game = new ConcurrentHashMap<Integer, Integer>();
    private SpeedControl mSpeedControl = null;
    private DownloadManager downloader = null;

    /**
     * The interval is never disposed and starts at 0, so the first tick fires at once; ticks are
     * delivered on the main thread, and all status changes and event posts below happen there.
     */
    private SpeedX(final Context context) {
        downloader = new DownloadManager(context);

        //每秒刷新游戏状态
        Observable.interval(0, 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // li holds indices into gamelist, not game ids, for rows to refresh;
                        // li_wait holds game ids whose status is WAIT.
                        List<Integer> li = new ArrayList<Integer>();
                        List<Integer> li_wait = new ArrayList<Integer>();
                        List<GameDataManager.GameItem> gamelist = GameDataManager.getIns().getGames(GameDataManager.EDataType.E_DATA_USER);

                        //检查当前正在加速的项目
                        GameDataManager.GameItem speeding = SpeedX.getIns().getSpeedControl().getGameItem();
                        // The item the speed control last held is still marked speeding although
                        // the control's id has moved on, so it is reset to an install status. It
                        // may not be in gamelist, so it is posted by game id.
                        if(speeding != null && speeding.isSpeeding() && mSpeedControl.getGameId() != speeding.game_id) {
                            String versionname = PackageTool.getAppVersion(context, speeding.processName);
                            // In portal mode a missing package gives UNDOWNLOAD and a version
                            // other than ver gives NEEDUPDATE, e.g. installed "1.2" against ver
                            // "1.3"; otherwise the status is INSTALLED, which is always the case
                            // outside portal mode.
                            if (ConfigManager.getIns().isPortalApp() && (versionname == null || !versionname.equals(speeding.ver))) {
                                if(versionname == null)
                                    speeding.setGameStatus(GameDataManager.GAME_STATUS_UNDOWNLOAD);
                                else
                                    speeding.setGameStatus(GameDataManager.GAME_STATUS_NEEDUPDATE);
                            } else
                                speeding.setGameStatus(GameDataManager.GAME_STATUS_INSTALLED);

                            List<Integer> update_list = new ArrayList<Integer>();
                            update_list.add(speeding.game_id);
                            // The second argument is 1 here, while the end-of-tick post sends list
                            // indices with 0.
                            EventBus.getDefault().post(new UserGamesStatusChange(update_list,1));
                        }

                        for (int i = 0;i<gamelist.size();i++) {
                            GameDataManager.GameItem mGame = gamelist.get(i);
                            if(mGame != null) {
                                if (mGame.getGameStatus() == GameDataManager.GAME_STATUS_WAIT)
                                    li_wait.add(mGame.game_id);

                                // The controlled game is forced back to SPEEDING every tick; its
                                // index may be added again at the isSpeeding branch.
                                if (mSpeedControl.getGameId() == mGame.game_id) {
                                    li.add(i);
                                    mGame.setGameStatus(GameDataManager.GAME_STATUS_SPEEDING);//确保VPN状态
                                }

                                if (mGame.isSpeeding()) {
                                    //判断安装
                                    if(mSpeedControl.getGameId() != mGame.game_id) {
                                        // Same version rule as for the held item above, applied to
                                        // any other game still marked speeding.
                                        String versionname = PackageTool.getAppVersion(context, mGame.processName);
                                        if (ConfigManager.getIns().isPortalApp() && (versionname == null || !versionname.equals(mGame.ver))) {
                                            if (versionname == null)
                                                mGame.setGameStatus(GameDataManager.GAME_STATUS_UNDOWNLOAD);
                                            else
                                                mGame.setGameStatus(GameDataManager.GAME_STATUS_NEEDUPDATE);
                                        } else
                                            mGame.setGameStatus(GameDataManager.GAME_STATUS_INSTALLED);
                                    }
                                    li.add(i);
                                } else if (mGame.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADING) {
                                    li.add(i);
                                    //检测下载进度
                                    TaskInfo mTaskInfo = getTaskInfo(mGame.game_id, mGame.getName(), mGame.resourceUrl);
                                    if (mTaskInfo != null) {
                                        // Sizes are copied every tick so progress can be shown
                                        // from the game item.
                                        mGame.lCurrentSize = mTaskInfo.lCurrentSize;
                                        mGame.lTotalSize = mTaskInfo.lTotalSize;

                                        // DOWNLOADING keeps the status. COMPLETE moves to UNZIPING
                                        // and posts an unzip request with the task's path. PAUSE
                                        // returns to UNDOWNLOAD, and ERROR restores isForceUpdate
                                        // from isForceUpdateOrigin. These last three free a slot
                                        // in mIng_game. Any other state leaves the row as it is,
                                        // though it is still listed.
                                        if (mTaskInfo.nState == TaskInfo.STATE.DOWNLOADING)
                                            mGame.setGameStatus(GameDataManager.GAME_STATUS_DOWNLOADING);
                                        else if (mTaskInfo.nState == TaskInfo.STATE.COMPLETE) {
                                            mGame.setGameStatus(GameDataManager.GAME_STATUS_UNZIPING);
                                            EventBus.getDefault().post(new OPGame(null, mTaskInfo.nID, mTaskInfo.sPath, OPGame.OpGameType.OPGAME_TYPE_UNZIP));
                                            mIng_game.remove(mGame.game_id);
                                        } else if (mTaskInfo.nState == TaskInfo.STATE.PAUSE) {
                                            mGame.setGameStatus(GameDataManager.GAME_STATUS_UNDOWNLOAD);
                                            mIng_game.remove(mGame.game_id);
                                        }else if(mTaskInfo.nState == TaskInfo.STATE.ERROR){
                                            mGame.setGameStatus(GameDataManager.GAME_STATUS_ERROR);
                                            mGame.isForceUpdate = mGame.isForceUpdateOrigin;
                                            mIng_game.remove(mGame.game_id);
                                        }
                                    }
                                } else if (mGame.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLED
                                        || mGame.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE) {
                                    // A game marked installed whose package can no longer be found
                                    // becomes DOWNLOADED if its task is complete, and UNDOWNLOAD
                                    // otherwise, including when no task info is available.
                                    if(PackageTool.getAppVersion(context, mGame.processName) == null){
                                        li.add(i);
                                        TaskInfo mTaskInfo = getTaskInfo(mGame.game_id, mGame.getName(), mGame.resourceUrl);
                                        if (mTaskInfo != null) {
                                            if(mTaskInfo.nState == TaskInfo.STATE.COMPLETE){
                                                mGame.setGameStatus(GameDataManager.GAME_STATUS_DOWNLOADED);
                                            }else{
                                                mGame.setGameStatus(GameDataManager.GAME_STATUS_UNDOWNLOAD);
                                            }
                                        }else{
                                            mGame.setGameStatus(GameDataManager.GAME_STATUS_UNDOWNLOAD);
                                        }
                                    }
                                }
                            }
                        }

                        //多任务下载结束，检查等待队列是否需要取出
                        if(!li.isEmpty()) {
                            EventBus.getDefault().post(new UserGamesStatusChange(li,0));
                            // The waiting queue is only checked on ticks where some row was
                            // listed. Example: 1 running and 5 waiting gives 3 - 1 = 2, capped at
                            // 5, so StartWaitTask carries all waiting ids and a count of 2.
                            if(mIng_game.size() < SPEEDX_MAXSIZE_TASK && !li_wait.isEmpty()) {
                                int maxcount_download = SPEEDX_MAXSIZE_TASK - mIng_game.size();
                                if (maxcount_download > li_wait.size())
                                    maxcount_download = li_wait.size();

                                EventBus.getDefault().post(new StartWaitTask(li_wait, maxcount_download));
                            }
                        }
                    }
                });
    }

    /**
     * Only the first call creates the control; later contexts are ignored.
     */
    public void CreateSpeedControl(Context context){
        if(mSpeedControl == null)
            mSpeedControl = new SpeedControl(context);
    }

    public SpeedControl getSpeedControl() {
        return mSpeedControl;
    }

    /**
     * True once 3 or more downloads are recorded.
     */
    public boolean isFullTask(){
        return mIng_game.size() >= SPEEDX_MAXSIZE_TASK;
    }

    /**
     * Returns null when there is no downloader or UpdateTaskInfo throws; the poll treats null as
     * having no task.
     */
    public TaskInfo getTaskInfo(int nID, String packageName, String url){
        if(downloader == null)
            AsyncLogger.I("Downloader UnInitialized");
        else{
            try {
                return downloader.UpdateTaskInfo(nID,packageName,url);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    public List<Integer> getTaskList(){
        return downloader.getTaskList();
    }

    public void deleteTaskInfo(int nID, String packageName){
        downloader.DeleteTaskInfo(nID,packageName);
    }

    /**
     * Returns -1 without a downloader, 1 when a start is refused because all slots are taken, and
     * 0 otherwise, including when nothing was done. Unlike getTaskInfo, exceptions from
     * UpdateTaskInfo are not caught here.
     */
    public int DoDownload(int type, int nID, String packageName, String url){
        if(downloader == null) {
            AsyncLogger.I("Downloader UnInitialized");
            return -1;
        }

        if(type == SPEEDX_OPTYPE_START && isFullTask()) {
            AsyncLogger.I("Downloader is Full");
            return 1;
        }

        TaskInfo taskInfo = downloader.UpdateTaskInfo(nID, packageName, url);

        if(type == SPEEDX_OPTYPE_START){
            AsyncLogger.I("Start download task "+nID);
            // A task already complete is not restarted and takes no slot.
            if(taskInfo.nState != TaskInfo.STATE.COMPLETE) {
                downloader.StartDownload(nID);
                // The id is recorded only after the start is requested; the isFullTask check above
                // keeps the count at 3 or fewer through this path.
                mIng_game.put(nID, nID);
            }else
                AsyncLogger.I("Task "+nID+" Is Already Completed");
        }
        else if(type == SPEEDX_OPTYPE_STOP){
            AsyncLogger.I("Stop download task "+nID);
            // Only a task that is actually downloading is stopped and releases its slot.
            if(taskInfo.nState == TaskInfo.STATE.DOWNLOADING) {
                downloader.StopDownload(nID);
                mIng_game.remove(nID);

                //检测后续下载任务
                List<Integer> li_wait = GameDataManager.getIns().getWaitList(SPEEDX_MAXSIZE_TASK);
                // Stopping one of 3 running downloads gives 3 - 2 = 1, so one waiting task is
                // requested, taken from a wait list capped at SPEEDX_MAXSIZE_TASK.
                if(mIng_game.size() < SPEEDX_MAXSIZE_TASK && !li_wait.isEmpty()) {
                    int maxcount_download = SPEEDX_MAXSIZE_TASK - mIng_game.size();
                    if (maxcount_download > li_wait.size())
                        maxcount_download = li_wait.size();

                    EventBus.getDefault().post(new StartWaitTask(li_wait, maxcount_download));
                }
            }else
                AsyncLogger.I("Task "+nID+" Is Not Downloading");
        }
        return 0;
    }


    /**
     * The holder class is initialised on the first getIns call, so SpeedX and its poll are built
     * once, lazily, with the application context.
     */
    private static class SpeedXInstance {
        private static SpeedX sInstance = new SpeedX(RocketApp.getAppContext());
    }

    public static SpeedX getIns() {
        return SpeedXInstance.sInstance;
    }
}
