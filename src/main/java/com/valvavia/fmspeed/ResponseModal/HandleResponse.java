/*
 * Turns the JSON reply bodies of server requests into updates of shared singletons and EventBus
 * posts. Each static handler parses one reply and stores what it finds in UserDataManager,
 * ConfigManager or GameDataManager, then reports the outcome to an optional ITipMsg. Replies come
 * in two shapes: a boolean "result" with a "message", or a numeric "code" where 0 means success
 * and "msg" carries the error. Any parse or read failure is caught and reported through
 * onException. updateGameItem works apart from the replies: it sets a game item's status from the
 * installed package version and from the state of its SpeedX download task.
 */
package com.valvavia.fmspeed.ResponseModal;

import com.valvavia.fmspeed.Downloader.TaskInfo;
import com.valvavia.fmspeed.EventBusData.GameListOK;
import com.valvavia.fmspeed.EventBusData.GameTimeFreeUpdate;
import com.valvavia.fmspeed.EventBusData.OPGame;
import com.valvavia.fmspeed.EventBusData.RefreshAdUrl;
import com.valvavia.fmspeed.EventBusData.TopGameListOk;
import com.valvavia.fmspeed.EventBusData.UserAuthInfoUpdate;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.GameDataManager.ADItem;
import com.valvavia.fmspeed.Manager.GameDataManager.AreaItem;
import com.valvavia.fmspeed.Manager.GameDataManager.EDataType;
import com.valvavia.fmspeed.Manager.GameDataManager.GameItem;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.RocketApp;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.util.PackageTool;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.valvavia.fmspeed.Manager.GameDataManager.GAME_STATUS_DOWNLOADING;
import static com.valvavia.fmspeed.Manager.GameDataManager.GAME_STATUS_ERROR;
import static com.valvavia.fmspeed.Manager.GameDataManager.GAME_STATUS_INSTALLED;
import static com.valvavia.fmspeed.Manager.GameDataManager.GAME_STATUS_INSTALLING;
import static com.valvavia.fmspeed.Manager.GameDataManager.GAME_STATUS_NEEDUPDATE;
import static com.valvavia.fmspeed.Manager.GameDataManager.GAME_STATUS_UNDOWNLOAD;
import static com.valvavia.fmspeed.Manager.GameDataManager.GAME_STATUS_UNZIPED;
import static com.valvavia.fmspeed.Manager.GameDataManager.GAME_STATUS_UNZIPING;
import static com.valvavia.fmspeed.Manager.GameDataManager.GAME_STATUS_WAIT;

/**
 * All members are static and the class keeps no state of its own, so every effect of a handler
 * lands in the managers, ConfigManager fields or EventBus.
 */
public class HandleResponse {

    /**
     * Handlers report success through onRespOk, a server rejection through onRespErr with the
     * server's text, and a thrown exception through onException with its text.
     */
    public interface ITipMsg {
        void onRespOk();

        void onRespErr(String msg);

        void onException(String msg);
    }

    /**
     * Reads "message" before branching, so a reply without a "message" key goes to onException
     * even when result is true.
     */
    public static void handleCheckValid(final String response, Map<String, Object> params, ITipMsg callback) {
        try {
            JSONObject resp = new JSONObject(response);
            boolean result = resp.getBoolean("result");
            // The cast throws ClassCastException for a non-string message, and the catch below
            // reports it like a parse error.
            String msg = (String) resp.get("message");
            if (result) {
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                if (callback != null) {
                    callback.onRespErr(msg);
                }
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onException(ex.getMessage());
            }
        }
    }

    /**
     * Follows the same contract as handleCheckValid: result true gives onRespOk, false gives
     * onRespErr with message, and anything unreadable gives onException.
     */
    public static void handleAuthcode(final String response, Map<String, Object> params, ITipMsg callback) {
        try {
            JSONObject resp = new JSONObject(response);
            boolean result = resp.getBoolean("result");
            String msg = (String) resp.get("message");
            if (result) {
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                if (callback != null) {
                    callback.onRespErr(msg);
                }
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onException(ex.getMessage());
            }
        }
    }

    /**
     * On code 0 the guide text is stored in the static ConfigManager.mGuidText before onRespOk
     * runs, so a listener that reads it in the callback sees the new value.
     */
    public static void handleGetGuideText(String response, Map<String, Object> params, ITipMsg callback) {
        try {
            JSONObject root =  new JSONObject(response);
            int code = root.getInt("code");
            if (code == 0) {
                JSONObject data = root.getJSONObject("data");
                if (null != data) {
                    ConfigManager.mGuidText = data.getString("content");
                }
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                if (callback != null) {
                    // The server's message is not read here, so a non-zero code always reports an
                    // empty string.
                    callback.onRespErr("");
                }
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onException(ex.getMessage());
            }
        }
    }
    
    /**
     * 问题反馈
     * @param response
     * @param params
     * @param callback
     */
    public static void handleCommitSuggestWithPic(final String response, Map<String, Object> params, ITipMsg callback) {
        // Code 0 means the feedback was accepted; any other code reports "msg" when the reply has
        // one, or else the whole raw reply text.
        try {
            JSONObject root = new JSONObject(response);
            int code = root.getInt("code");
            if (code == 0) {
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                if (callback != null && root.has("msg")) {
                    callback.onRespErr(root.getString("msg"));
                }else {
                    callback.onRespErr(response);
				}
            }
        } catch (Exception ex) {
            if (callback != null) {
                // Reports ex.toString(), which includes the exception class name, where most
                // handlers here pass only getMessage().
                callback.onException(ex.toString());
            }
        }
    }

    /**
     * 帐号登录
     * @param response
     * @param params
     * @param callback
     */
    public static void handleLogin(String response, Map<String, Object> params, ITipMsg callback) {
        // On success the phone and authCode from the request params and the user id from the reply
        // are written to UserDataManager and ConfigManager alike. On rejection both are set to
        // empty strings, so no earlier login survives. params must be non-null; a missing key
        // yields null.
        try {
            JSONObject resp = new JSONObject(response);
            boolean result = resp.getBoolean("result");
            String msg = (String) resp.get("message");
            String user_phone = (String) params.get("phoneNumber");
            String auth_code = (String) params.get("authCode");
            if (result) {
                // In this reply "data" is the user id itself as a string, not an object.
                String userid = (String)resp.get("data");
                UserDataManager.getIns().setUserInfo(user_phone, auth_code, userid);

                ConfigManager config_mgr = ConfigManager.getIns();
                config_mgr.setUserPhone(user_phone);
                config_mgr.setUserId(userid);
                config_mgr.setUserAuthCode(auth_code);
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                // Rejection wipes the in-memory user and the stored config together so the two
                // stay in step.
                UserDataManager.getIns().setUserInfo("", "", "");

                ConfigManager config_mgr = ConfigManager.getIns();
                config_mgr.setUserPhone("");
                config_mgr.setUserId("");
                config_mgr.setUserAuthCode("");

                if (callback != null) {
                    callback.onRespErr(msg);
                }
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onException(ex.getMessage());
            }
        }
    }

    /**
     * 登录
     *
     * @param response
     * @param params
     * @param callback
     */
    public static void handleThirdLogin(String response, Map<String, Object> params, ITipMsg callback) {
        // Unlike handleLogin, "data" is an object holding userId and phone, and the stored phone
        // comes from the reply rather than the params; authCode still comes from the params.
        // Failure and exceptions also reset the user icon.
        try {
            JSONObject resp = new JSONObject(response);
            boolean result = resp.getBoolean("result");
            String msg = (String) resp.get("message");
            String user_phone = (String) params.get("phoneNumber");
            String auth_code = (String) params.get("authCode");
            if (result) {
                JSONObject jsonDataJSONObject = resp.getJSONObject("data");
                String userid = (String) jsonDataJSONObject.get("userId");
                String phone = "";
                // Any failure while reading phone, such as a missing key or a value that is not a
                // String, is ignored and leaves phone empty.
                try {
                    phone = (String)jsonDataJSONObject.get("phone");
                }catch (Exception e) {

                }
                // A phone given as the literal text "null" is treated as no phone.
                if (phone.equals("null")) {
                    phone = "";
                }

                UserDataManager.getIns().setUserInfo(phone, auth_code, userid);

                ConfigManager config_mgr = ConfigManager.getIns();
                config_mgr.setUserPhone(phone);
                config_mgr.setUserId(userid);
                config_mgr.setUserAuthCode(auth_code);
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                UserDataManager.getIns().setUserInfo("", "", "");
                // The icon is reset to empty with the flag true, matching the reset done in the
                // exception path below.
                UserDataManager.getIns().setUserIcon("", true);

                ConfigManager config_mgr = ConfigManager.getIns();
                config_mgr.setUserPhone("");
                config_mgr.setUserId("");
                config_mgr.setUserAuthCode("");
                if (callback != null) {
                    callback.onRespErr(msg);
                }
            }
        } catch (Exception ex) {
            // A parse failure also resets the icon, though the stored user info is left as it was.
            UserDataManager.getIns().setUserIcon("",true);
            if (callback != null) {
                callback.onException(ex.getMessage());
            }
        }
    }

    /**
     * 绑定手机
     * 
     * @param response
     * @param params
     * @param callback
     */
    public static void handleBindPhone(String response, Map<String, Object> params, ITipMsg callback) {
        // The success path stores userId, the reply's phone and the params' authCode exactly as
        // handleThirdLogin does. A rejection only reports the message and leaves the stored user
        // data untouched.
        try {
            JSONObject resp = new JSONObject(response);
            boolean result = resp.getBoolean("result");
            String msg = (String) resp.get("message");
            String user_phone = (String) params.get("phoneNumber");
            String auth_code = (String) params.get("authCode");
            if (result) {
                JSONObject jsonDataJSONObject = resp.getJSONObject("data");
                String userid = (String) jsonDataJSONObject.get("userId");
                String phone = "";
                // A missing or non-string phone is ignored and leaves phone as "".
                try {
                    phone = (String)jsonDataJSONObject.get("phone");
                }catch (Exception e) {

                }
                if (phone.equals("null")) {
                    phone = "";
                }

                UserDataManager.getIns().setUserInfo(phone, auth_code, userid);

                ConfigManager config_mgr = ConfigManager.getIns();
                config_mgr.setUserPhone(phone);
                config_mgr.setUserId(userid);
                config_mgr.setUserAuthCode(auth_code);
                if (callback != null) {
                    callback.onRespOk();
                }

            }else {
                if (callback != null) {
                    callback.onRespErr(msg);
                }
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onException(ex.getMessage());
            }
        }
    }

    /**
     * 返回支持限免的游戏id，用于更新前台显示，根据data数组的个数来，如果data是空，则不用
     * data = [20001,20012,20018]
     * @param response
     * @param params
     * @param callback
     */
    public static void handleGameFreeIds(String response, Map<String, Object> params, ITipMsg callback) {
        try {
            JSONObject root = new JSONObject(response);
            int code = root.getInt("code");
            if (code == 0) {
                JSONArray data = root.getJSONArray("data");
                // Every time-free flag is cleared before the new ids are applied, so games missing
                // from this reply lose the flag. The returned count decides below whether an empty
                // list still needs an event.
                int cleared = GameDataManager.clearTimeFreeGames();
                for(int i =0; i<data.length(); i++) {
                    int gameid = data.getInt(i);
                    // Ids with no matching game item are skipped silently.
                    GameItem item = GameDataManager.getIns().getByGameID(gameid, false);
                    if (item != null) {
                        item.setTimeFree(true);
                    }
                }
                // Non-empty data always posts the update; empty data posts it when flags were
                // cleared.
                if (data.length() > 0 || (data.length() == 0 && cleared > 0) ) {
                    // Example: data [] with 2 flags cleared still posts, so listeners see the
                    // removal, while data [] with 0 cleared posts nothing.
                    EventBus.getDefault().post(new GameTimeFreeUpdate());
                }
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                if (callback != null && root.has("msg")) {
                    callback.onRespErr(root.getString("msg"));
                }else {
					callback.onRespErr(response);
				}
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onException(ex.toString());
            }
        }
    }

    public static void handleAppMenu(String response, Map<String, Object> params, ITipMsg callback) {
        try {
            JSONObject root = new JSONObject(response);
            boolean result = root.getBoolean("result");
            if (result) {
                // isShow is false only for 0, and any other number means true.
                JSONObject data = root.getJSONObject("data");
                boolean isShow = data.getInt("isShow") == 0?false:true;
                String targetUrl = data.getString("targetUrl");
                String picsUrl = "";
                // pics becomes "" when the key is absent or reads as the text "null"; then all
                // three values go out in one RefreshAdUrl event.
                if (data.has("pics") && !data.getString("pics").equals("null")) {
                    picsUrl = data.getString("pics");
                }
                EventBus.getDefault().post(new RefreshAdUrl(targetUrl, picsUrl,isShow));
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                // Falls back to the raw reply text when there is no "message".
                if (callback != null && root.has("message")) {
                    callback.onRespErr(root.getString("message"));
                }else {
					callback.onRespErr(response);
				}
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onException(ex.toString());
            }
        }
    }

    /**
     * result:true or false
     * expiredTime long
     *
     * @param response
     * @param params
     * @param callback
     */
    public static void handleUserAuthInfo(String response, Map<String, Object> params, ITipMsg callback) {
        try {
            JSONObject root = new JSONObject(response);
            boolean result = root.getBoolean("result");
            if (result) {
                JSONObject data = root.getJSONObject("data");

                // The period end, test flag and server date are reset before personalAuthInfo is
                // read, so a reply without that block, or with a malformed one, leaves 0/false
                // rather than the previous user's values.
                UserDataManager.getIns().setUserPeriodEnd(0);
                UserDataManager.getIns().setTestUser(false);
                UserDataManager.getIns().setServerNowDate(0);

                // Errors inside this block are swallowed, and values already set stay set.
                // Example: if nowDate is missing, period end already holds expiredTime, but the
                // server date stays 0 and the reset time and test flag are not updated.
                try {
                    JSONObject p_authinfo = data.getJSONObject("personalAuthInfo");
                    if (null != p_authinfo) {
                        long end = p_authinfo.getLong("authPeriodEnd");
                        long range = p_authinfo.getLong("expiredTime");
                        long state = p_authinfo.getLong("billState");

                        // Only billState 1 counts as charged.
                        boolean is_charged = state == 1;

                        // The stored period end is expiredTime, while authPeriodEnd is only used
                        // to derive the remaining time below.
                        UserDataManager.getIns().setUserPeriodEnd(range);

                        UserDataManager.getIns().setServerNowDate(p_authinfo.getLong("nowDate"));

                        // The remaining time is measured on the server's clock: authPeriodEnd 5000
                        // with nowDate 2000 passes 3000.
                        UserDataManager.getIns().setUserResetTime(end - p_authinfo.getLong("nowDate"), is_charged);
                        // Only extStatus 1 marks a test user.
                        boolean is_test = p_authinfo.getLong("extStatus") == 1;

                        UserDataManager.getIns().setTestUser(is_test);
                    }
                }catch (Exception e){

                }

                // ticket is required. If it is missing, the outer catch reports onException after
                // the resets above have run and before any event is posted.
                UserDataManager.getIns().setUserTicket(data.getString("ticket"));
                String pathurl = data.getString("logoPath");
                // A logoPath that reads as "null" leaves the current icon as it was.
                if (pathurl != null && !pathurl.equals("null")) {
                    UserDataManager.getIns().setUserIcon(pathurl, false);
                }
                // Posted sticky so that subscribers which register later still receive the latest
                // update.
                EventBus.getDefault().postSticky(new UserAuthInfoUpdate());
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                if (callback != null) {
                    callback.onRespErr(root.getString("message"));
                }
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onException(ex.getMessage());
            }
        }
    }

    /**
     * 获取游戏列表
     *
     * @param topList
     * @param response
     * @param params
     * @param callback
     */
    public static void handleGameList(boolean topList, String response, Map<String, Object> params, ITipMsg callback) {
        try {
            JSONObject root = new JSONObject(response);
            int code = root.getInt("code");
            if (code == 0) {
                JSONArray games = root.getJSONArray("data");
                if (games != null) {
                    // A list is only filled while it is empty. A reply for a list that already
                    // holds games returns here without posting an event or calling the callback.
                    if( !GameDataManager.getIns().isEmpty(topList ? EDataType.E_DATA_TOP:EDataType.E_DATA_ALL)) {
                        return;
                    }
                    // The target list is cleared before it is refilled, so entries come in reply
                    // order.
                    GameDataManager.getIns().clearGames(topList ? EDataType.E_DATA_TOP:EDataType.E_DATA_ALL);
                    for (int i = 0; i < games.length(); i++) {
                        JSONObject game = (JSONObject) games.get(i);
                        if (game != null) {
                            int id = game.getInt("gameId");
                            // Top-list entries are not built from the reply; only gameId is read,
                            // and the item is looked up through getByGameID among the games
                            // already held.
                            if (topList) {
                                GameItem item = GameDataManager.getIns().getByGameID(id, false);
                                GameDataManager.getIns().addGame(item, EDataType.E_DATA_TOP);
                            } else {
                                GameItem gameItem = new GameItem();
                                gameItem.game_id = id;
                                gameItem.img_url = game.getString("iconUrl");
                                gameItem.setName(game.getString("gameName"), game.getString("py"));
                                gameItem.resourceUrl = game.getString("resourceUrl");//下载地址
                                gameItem.ver = game.getString("ver");
                                gameItem.processName = game.getString("processName");
                                gameItem.activityName = game.getString("activityName");
                                gameItem.remark = game.getString("remark");
                                // inner 0 means speed-up is supported; any other value means it is
                                // not.
                                gameItem.isSupportSpeed = game.getInt("inner") == 0;
                                //forceUpdate是否强制更新，如果是1，则强制，否则不是强制
                                if (game.has("forceUpdate")) {
                                    int forceUpdate = game.getInt("forceUpdate");
                                    // Both flags take the same value. isForceUpdateOrigin keeps
                                    // the server's setting so updateGameItem can restore
                                    // isForceUpdate after a failed download. Without the key, both
                                    // keep their defaults.
                                    gameItem.isForceUpdateOrigin = gameItem.isForceUpdate = forceUpdate == 1;
                                }
                                // matchWay is required, and its absence throws to the outer catch,
                                // abandoning the rest of the list.
                                gameItem.match_way = game.getInt("matchWay");

                                //多渠道
                                if (game.has("appTags") && game.get("appTags") != null) {
                                    String tagCanles = game.getString("appTags");
                                    if (!tagCanles.equals("null"))
                                    {
                                        gameItem.appTags = new ArrayList<String>();
                                        String[] arrs = tagCanles.split(",");
                                        for (int j = 0; j < arrs.length; j++) {
                                            gameItem.appTags.add(arrs[j]);
                                        }
                                    }
                                }else {
                                    gameItem.appTags = null;
                                }

                                //是否支持下载
                                if (ConfigManager.getIns().isPortalApp()) {
                                    if (game.has("isDownload") && game.get("isDownload") != null) {
                                        gameItem.isSupportDownload = game.getInt("isDownload") == 0;
                                    } else {
                                        gameItem.isSupportDownload = false;
                                    }
                                }else {
                                    gameItem.isSupportDownload = false;
                                }
                                // isOut is true when the value is 0 or the key is absent, and
                                // false for any other number.
                                if (game.has("isOut") && game.get("isOut") != null) {
                                    gameItem.isOut = game.getInt("isOut") == 0;
                                }else {
                                    gameItem.isOut = true;
                                }

                                // Only isTimeFree 1 sets the flag; otherwise it is explicitly
                                // false, so the item never inherits a stale value.
                                if (game.has("isTimeFree") && game.get("isTimeFree") != null) {
                                    gameItem.setTimeFree(game.getInt("isTimeFree") == 1);
                                }else {
                                    gameItem.setTimeFree(false);
                                }

                                // A list that reads as "null" or is empty leaves areaItems unset.
                                if (game.has("areaList") && !game.get("areaList").toString().equals("null")) {
                                    JSONArray areaarrs = game.getJSONArray("areaList");
                                    if (areaarrs != null && areaarrs.length() > 0) {
                                        gameItem.areaItems = new ArrayList<AreaItem>();
                                        for(int j = 0; j<areaarrs.length(); j++) {
                                            JSONObject grv_obj = areaarrs.getJSONObject(j);
                                            if (grv_obj != null) {
                                                AreaItem item =new AreaItem();
                                                item.id = grv_obj.getInt("id");
                                                item.isRecommended = grv_obj.getInt("isRecommended");
                                                item.areaName = grv_obj.getString("areaName");
                                                gameItem.areaItems.add(item);
                                            }
                                        }
                                    }
                                }

                                // exts is read as text and parsed again as a JSON array; each
                                // object's name and url become one ADItem.
                                if (game.has("exts")) {
                                    String streams = game.getString("exts");
                                    if (!streams.equals("null")) {
                                        JSONArray jsonarr = new JSONArray(streams);
                                        if (jsonarr.length() > 0) {
                                            gameItem.adItems = new ArrayList<ADItem>();
                                            for (int j = 0; j < jsonarr.length(); j++) {
                                                JSONObject stream_obj = jsonarr.getJSONObject(j);
                                                if (stream_obj != null) {
                                                    ADItem adItem = new ADItem();
                                                    adItem.name = stream_obj.getString("name");
                                                    adItem.url = stream_obj.getString("url");
                                                    gameItem.adItems.add(adItem);
                                                }
                                            }
                                        }
                                    }
                                }

                                GameDataManager.getIns().addGame(gameItem, topList ? EDataType.E_DATA_TOP:EDataType.E_DATA_ALL);
                            }
                        }
                    }
                    // Posted only after every item has been added, so subscribers see the complete
                    // list.
                    EventBus.getDefault().post(topList?new TopGameListOk():new GameListOK());
                    if (!topList) {
                        try {
                            // For the full list, an error in addTestGame is printed and ignored so
                            // that initUserGame still runs after the list is populated.
                            GameDataManager.getIns().addTestGame();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        GameDataManager.getIns().initUserGame();
                    }
                }
                if (callback != null) {
                    callback.onRespOk();
                }
            } else {
                if (callback != null) {
                    // A non-zero code reports the reply's "msg"; a missing key throws and ends up
                    // in onException.
                    callback.onRespErr(root.getString("msg"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onException(ex.getMessage());
            }
        }
    }

    /**
     * 更新指定游戏中的内容
     *
     * @param item
     * @param forceUpdate
     */
    public static void updateGameItem(GameItem item, boolean forceUpdate) {
        // Items that are speeding are left untouched. A non-null version from PackageTool for
        // processName means the game is installed.
        if (item != null && !item.isSpeeding()) {
            String packageVer = PackageTool.getAppVersion(RocketApp.getAppContext(), item.processName);

            if (packageVer != null) {
                // Only the portal app compares versions, by exact string equality: reply ver "1.2"
                // with installed "1.1" gives NEEDUPDATE, while equal versions or a non-portal app
                // give INSTALLED. Progress sizes are zeroed in both cases.
                if (ConfigManager.getIns().isPortalApp() && !item.ver.equals(packageVer)) {
                    item.setGameStatus(GAME_STATUS_NEEDUPDATE);
                } else {
                    item.setGameStatus(GAME_STATUS_INSTALLED);
                }

                item.lCurrentSize = 0;
                item.lTotalSize = 0;
            }

            // This branch handles a game that is not installed or needs an update by syncing it
            // with its download task. An item in WAIT is left as it is.
            if (forceUpdate && (packageVer == null || item.getGameStatus() == GAME_STATUS_NEEDUPDATE)) {
                if (item.getGameStatus() == GAME_STATUS_WAIT) {
                    return;
                }
                TaskInfo task_info = SpeedX.getIns().getTaskInfo(item.game_id, item.getName(), item.resourceUrl);
                // A task only counts if its URL equals the item's current resourceUrl; otherwise
                // the item is treated as never downloaded, with progress reset.
                if (task_info != null && task_info.sURL.equals(item.resourceUrl)) {
                    // Progress is copied from the task before the status is chosen, so every
                    // matched state shows the task's sizes.
                    item.lCurrentSize = task_info.lCurrentSize;
                    item.lTotalSize = task_info.lTotalSize;
                    if (task_info.nState == TaskInfo.STATE.DOWNLOADING) {
                        item.setGameStatus(GAME_STATUS_DOWNLOADING);
                    } else if (task_info.nState == TaskInfo.STATE.COMPLETE) {
                        // A finished download whose item is already unzipping, unzipped or
                        // installing is left alone, so the unzip request is not posted twice.
                        if (item.getGameStatus() == GAME_STATUS_UNZIPED || item.getGameStatus() == GAME_STATUS_UNZIPING ||
                                item.getGameStatus() == GAME_STATUS_INSTALLING) {
                            return;
                        }
                        item.setGameStatus(GAME_STATUS_UNZIPING);
                        // Sets UNZIPING first and then asks for the unzip of the task's file,
                        // identified by task id and path.
                        EventBus.getDefault().post(new OPGame(null, task_info.nID, task_info.sPath, OPGame.OpGameType.OPGAME_TYPE_UNZIP));
                    } else if (task_info.nState == TaskInfo.STATE.PAUSE) {
                        // A paused download keeps NEEDUPDATE for an installed game whose version
                        // is outdated; otherwise it falls back to UNDOWNLOAD.
                        if (item.getGameStatus() == GAME_STATUS_NEEDUPDATE) {
                            item.setGameStatus(GAME_STATUS_NEEDUPDATE);
                        } else {
                            item.setGameStatus(GAME_STATUS_UNDOWNLOAD);
                        }
                    } else if (task_info.nState == TaskInfo.STATE.PAUSE || task_info.nState == TaskInfo.STATE.ERROR) {
                        // A failed download restores the server's original force-update setting
                        // along with the ERROR status.
                        item.setGameStatus(GAME_STATUS_ERROR);
                        item.isForceUpdate = item.isForceUpdateOrigin;
                    }
                } else {
                    item.lCurrentSize = 0;
                    item.setGameStatus(GAME_STATUS_UNDOWNLOAD);
                }
            } else if (!forceUpdate) {
                item.lCurrentSize = 0;
                item.setGameStatus(GAME_STATUS_UNDOWNLOAD);
            }
        }
    }

    /**
     * A reply that has any "code" key is treated as a failed request, whatever its value, and gets
     * a fixed error text through onException. Otherwise result false reports "message" and true
     * reports success. result is read first, so a reply without it reaches onException with the
     * parse error instead.
     */
    public static void handleCheckAuth(String response, Map<String, Object> params, ITipMsg callback) {
        try {
            JSONObject root = new JSONObject(response);
            boolean result = root.getBoolean("result");

            try {
            	if (root.has("code")) {
					  if (null != callback) {
		                    String strShowInfo = "请求错误";
		                    callback.onException(strShowInfo);
		          	}
		            return;
				}
			} catch (Exception e) {
				// An error while checking for "code" is only printed, and the result check still
				// runs.
				e.printStackTrace();
			}
            if (!result) {
          	  String reason = root.getString("message");
          	  
                if (null != callback) {
                    String strShowInfo = reason;
                    callback.onRespErr(strShowInfo);
                }
            } else {
                if (null != callback) {
                    callback.onRespOk();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onException(ex.getMessage());
            }
        }
    }
}
