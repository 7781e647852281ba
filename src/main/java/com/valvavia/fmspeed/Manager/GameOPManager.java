/*
 * Handles a user's tap on a game entry. It first makes sure the game is in the user's game list,
 * then logs the click, then acts on the game's current status: it starts or resumes a download,
 * pauses a running one, unpacks or installs a finished package, or opens the speeding screen after
 * checking login and remaining time. Most work is handed off by posting EventBus events
 * (AddUserGame, RetryNetReq, OPGame, UserGamesStatusChange). The shared GameItem's status is
 * changed in place before the change event is posted, so listeners read the new status when they
 * refresh.
 */
package com.valvavia.fmspeed.Manager;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Downloader.TaskInfo;
import com.valvavia.fmspeed.EventBusData.AddUserGame;
import com.valvavia.fmspeed.EventBusData.OPGame;
import com.valvavia.fmspeed.EventBusData.RetryNetReq;
import com.valvavia.fmspeed.EventBusData.UserGamesStatusChange;
import com.valvavia.fmspeed.LoginActivity;
import com.valvavia.fmspeed.PayActivity;
import com.valvavia.fmspeed.ResponseModal.HandleResponse;
import com.valvavia.fmspeed.RocketApp;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.SpeedingActivity;
import com.valvavia.fmspeed.util.PackageTool;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GameOPManager {


    /**
     * Holder-class singleton: the instance is built when getIns first touches this class, and
     * class loading makes that creation thread-safe.
     */
    private static class GameOPInstance {
        private static GameOPManager sInstance = new GameOPManager();
    }
    public static GameOPManager getIns() {
        return GameOPInstance.sInstance;
    }

    /**
     * Wraps the single id in a list and posts a status-change event with 1 as its second argument,
     * so any screen showing that game can refresh.
     */
    public static void NotifyGameStatusChange(int nGameID) {
        List<Integer> userList = new ArrayList<>();
        userList.add(nGameID);
        EventBus.getDefault().post(new UserGamesStatusChange(userList, 1));
    }

    /**
     * Returns true, and shows the outer tip dialog, only when getByGameID(GameId, true) finds no
     * item. The dialog's click calls OnGamePaly again with bOuterTip false, so that second call
     * cannot open the dialog again.
     */
    private boolean isAskOuterDialog(final Activity ctx, final int GameId, final boolean bShowGuide){
        GameDataManager.GameItem  game = GameDataManager.getIns().getByGameID(GameId, true);
        if (game == null){
            ConfigManager.showOuterTipDlg(ctx, GameId, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnGamePaly(ctx, v, GameId, bShowGuide, false,false);
                }
            });
            return true;
        }
        return false;

    }

    /**
     * Default entry: show the guide, run the full action rather than an update, and allow the
     * outer tip dialog.
     */
    public void OnGamePaly(Activity ctx,  View v, int GameId) {
        OnGamePaly(ctx,v,GameId,true, false, true);
    }

    /**
     * With bOnlyUpate true, the game is only added to the user's list and its item refreshed.
     * Every status action below is skipped.
     */
    public void OnGamePaly(Activity ctx,  View v, int GameId, boolean bShowGuide, boolean bOnlyUpate, boolean bOuterTip) {
        // When the tip dialog is shown, this call stops here. The action resumes only from the
        // dialog's click handler.
        if (!bOnlyUpate && bOuterTip){
            boolean bOuterDlg = isAskOuterDialog(ctx, GameId, bShowGuide);
            if (bOuterDlg){
                return;
            }
        }
        // addUserGame returns the item with an int code. A null pair or a null item leaves nothing
        // to act on.
        Pair<GameDataManager.GameItem, Integer> ret = GameDataManager.getIns().addUserGame(GameId, true);
        if (ret == null || ret.first == null){
            return ;
        }
        GameDataManager.GameItem game = ret.first;
        // AddUserGame is posted only when the returned code is 0.
        if (ret != null && ret.second.equals(0)){
            EventBus.getDefault().post(new AddUserGame(game.game_id));
        }

        // Update-only mode refreshes the item through HandleResponse and returns before any click
        // report or status change.
        if (bOnlyUpate){
            HandleResponse.updateGameItem(game,true);
            return ;
        }

        // An empty guide text posts a retry request for the guide. The tap is still handled now,
        // without waiting for the reply.
        if (TextUtils.isEmpty(ConfigManager.mGuidText)){
            EventBus.getDefault().post(new RetryNetReq(RetryNetReq.ERTY_REQ_TYPE.ERTY_REQ_GETGUIDE));
        }

        // This chain only logs the click, with a label chosen from the status and from
        // lCurrentSize (0 means no bytes kept yet). For example, NEEDUPDATE with size 0 and no
        // forced update logs nothing here, because that case is logged later as a speed click.
        if (game.getGameStatus() == GameDataManager.GAME_STATUS_UNDOWNLOAD) {
            if (game.lCurrentSize == 0){
                ReportManager.reportGameClick(ctx, v, "下载", game.game_id, game.getName());
            }else{
                ReportManager.reportGameClick(ctx, v, "继续下载", game.game_id, game.getName());
            }
        }else if (game.getGameStatus() == GameDataManager.GAME_STATUS_ERROR){
            ReportManager.reportGameClick(ctx, v, "重试", game.game_id, game.getName());
        }else if (game.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPED){
            ReportManager.reportGameClick(ctx, v, "安装", game.game_id, game.getName());
        }else if (game.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE){
            if (game.lCurrentSize == 0){
                if(game.isForceUpdate){
                    ReportManager.reportGameClick(ctx, v, "更新", game.game_id, game.getName());
                }
            }else{
                ReportManager.reportGameClick(ctx, v, "继续下载", game.game_id, game.getName());
            }
        }

        // Cases that start or resume a download: UNDOWNLOAD; NEEDUPDATE when the update is forced
        // or bytes are already kept; ERROR when forced or when local_version is empty. Example:
        // ERROR with a local_version and no forced update skips this and falls to the speed
        // branch.
        if (game.getGameStatus() == GameDataManager.GAME_STATUS_UNDOWNLOAD ||(game.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE && game.isForceUpdate) || (game.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE && game.lCurrentSize != 0) || (game.getGameStatus() == GameDataManager.GAME_STATUS_ERROR && game.isForceUpdate) || (game.getGameStatus() == GameDataManager.GAME_STATUS_ERROR && TextUtils.isEmpty(game.local_version))){

            // The auto-install choice is copied from config when the download starts, before the
            // OPGame download event is posted.
            game.isAutoInstall = ConfigManager.getIns().isAutoInstall();
            EventBus.getDefault().post(new OPGame(ctx,game.game_id,"", OPGame.OpGameType.OPGAME_TYPE_DOWNLOAD));
        }else if(game.getGameStatus() == GameDataManager.GAME_STATUS_WAIT){
            // Tapping a waiting game returns it to UNDOWNLOAD and notifies listeners.
            game.setGameStatus(GameDataManager.GAME_STATUS_UNDOWNLOAD);
            NotifyGameStatusChange(game.game_id);
        }else if (game.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADING){

            // Tapping during a download pauses it. The status goes back to NEEDUPDATE only for a
            // portal app whose package is already installed (a non-null local version); otherwise
            // it goes back to UNDOWNLOAD. The stop request is then sent to SpeedX.
            String localversion = PackageTool.getAppVersion(RocketApp.getAppContext(),game.processName);
            if (!ConfigManager.getIns().isPortalApp() || localversion == null){
                game.setGameStatus(GameDataManager.GAME_STATUS_UNDOWNLOAD);
            }else{
                game.setGameStatus(GameDataManager.GAME_STATUS_NEEDUPDATE);
            }
            SpeedX.getIns().DoDownload(SpeedX.SPEEDX_OPTYPE_STOP, game.game_id, game.getName(), game.resourceUrl);

            // If no bytes were kept, isForceUpdate is restored from isForceUpdateOrigin, so the
            // next tap picks its branch from the original flag.
            if (game.lCurrentSize == 0){
                game.isForceUpdate = game.isForceUpdateOrigin;
            }
            NotifyGameStatusChange(game.game_id);
        }else if (game.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADED){
            // Unpacking needs a task record in COMPLETE state. Otherwise a toast is shown and the
            // status stays DOWNLOADED.
            TaskInfo item = SpeedX.getIns().getTaskInfo(game.game_id, game.getName(), game.resourceUrl);
            if (item == null) {
                Toast.makeText(ctx, "解析失败:获取安装包信息失败", Toast.LENGTH_SHORT).show();
                return;
            }

            if (item.nState != TaskInfo.STATE.COMPLETE) {
                Toast.makeText(ctx, String.format("解析失败:安装包信息状态不对称[%d]",item.nState), Toast.LENGTH_SHORT).show();
                return;
            }
            // The status is set to UNZIPING and listeners are notified before the unzip event is
            // posted with the task's id and path. isAutoInstall is set to true.
            game.setGameStatus(GameDataManager.GAME_STATUS_UNZIPING);
            game.isAutoInstall = true;
            NotifyGameStatusChange(game.game_id);
            EventBus.getDefault().post(new OPGame(ctx,item.nID, item.sPath, OPGame.OpGameType.OPGAME_TYPE_UNZIP));

        }else if (game.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPED){

            // The same COMPLETE task check guards installing. On failure the status stays UNZIPED.
            TaskInfo item = SpeedX.getIns().getTaskInfo(game.game_id, game.getName(), game.resourceUrl);
            if (item == null) {
                Toast.makeText(ctx, "安装失败:获取安装包信息失败", Toast.LENGTH_SHORT).show();
                return;
            }

            if (item.nState != TaskInfo.STATE.COMPLETE) {
                Toast.makeText(ctx, String.format("安装失败:安装包信息状态不对称[%d]",item.nState), Toast.LENGTH_SHORT).show();
                return;
            }
            game.isAutoInstall = true;
            // INSTALLING is set and announced before the install event is posted.
            game.setGameStatus(GameDataManager.GAME_STATUS_INSTALLING);
            NotifyGameStatusChange(game.game_id);
            EventBus.getDefault().post(new OPGame(ctx,item.nID, item.sPath, OPGame.OpGameType.OPGAME_TYPE_INSTALL));
        }else if ((game.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLED) || (
                game.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE && !game.isForceUpdate)
                || (game.getGameStatus() == GameDataManager.GAME_STATUS_ERROR && !TextUtils.isEmpty(game.local_version) && !game.isForceUpdate))
                {
            // Speed branch: the game is installed, or it has a non-forced update pending, or it is
            // in error with a local version and no forced update. The click label depends on
            // whether speeding is already on.
            ReportManager.reportGameClick(ctx, v, game.isSpeeding()?"加速中":"加速", game.game_id, game.getName());
                            // Only match_way 0 can speed. Any other value shows an info dialog
                            // that has just a confirm button.
                            if (game.match_way == 0){
                                // A user who is not logged in gets a dialog whose positive button
                                // opens LoginActivity.
                                if (!UserDataManager.getIns().isLogin()){
                                    AskDialog dialog  = new AskDialog(ctx);
                                    dialog.setMessage("加速此游戏需要开通或登录会员账号喔~");
                                    dialog.setNegativeText("取消");
                                    dialog.setPositiveText("立即前往");
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                    dialog.setPositiveClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(ctx, LoginActivity.class);
                                            ctx.startActivity(intent);
                                        }
                                    });
                                }else{
                                    // && binds tighter than ||, so this reads: a time-free game,
                                    // or (the account is not out of date and the reset time is
                                    // above 0).
                                    if (game.isTimeFree() || !UserDataManager.getIns().isOutofDate() && UserDataManager.getIns().getUserResetTime() > 0){
                                        // SpeedingActivity gets the id, the name and img_url as
                                        // gameUrl. The last branch below uses the same extras.
                                        Intent intent = new Intent(ctx, SpeedingActivity.class);
                                        intent.putExtra("gameId", game.game_id);
                                        intent.putExtra("gameName", game.getName());
                                        intent.putExtra("gameUrl", game.img_url);
                                        ctx.startActivity(intent);
                                    }else{
                                        // When time is short, the positive button opens
                                        // PayActivity. The dialog is shown after its listener is
                                        // set.
                                        AskDialog dialog = new AskDialog(ctx);
                                        dialog.setMessage((String.format("加速时长不足,请充值",game.getName())));
                                        dialog.setPositiveText("确定");
                                        dialog.showNegativeButton(false);
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.setPositiveClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(ctx, PayActivity.class);
                                                ctx.startActivity(intent);
                                            }
                                        });
                                        dialog.show();
                                    }
                                }

                            }else{
                                AskDialog dialog = new AskDialog(ctx);
                                dialog.setMessage((String.format("[%s]正在努力适配中...",game.getName())));
                                dialog.setPositiveText("确定");
                                dialog.showNegativeButton(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }

                        }else{
            // any other status: only open the speeding page if already speeding
            if (game.isSpeeding()){
                // Logged with the speeding label before the same SpeedingActivity launch as the
                // speed branch.
                ReportManager.reportGameClick(ctx, v, "加速中", game.game_id, game.getName());
                Intent intent = new Intent(ctx, SpeedingActivity.class);
                intent.putExtra("gameId", game.game_id);
                intent.putExtra("gameName", game.getName());
                intent.putExtra("gameUrl", game.img_url);
                ctx.startActivity(intent);
            }
        }
        }

}
