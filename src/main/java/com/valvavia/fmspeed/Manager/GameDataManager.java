/*
 * Holds the app's in-memory game catalog as one lazily created singleton: a full list, a user
 * list, a top list and a package-name index that maps each package to its games by id. The full
 * list has to be filled through addGame with E_DATA_ALL first, because addUserGame, initUserGame
 * and addTestGame look games up in it or in the index. Each GameItem keeps a status code with a
 * separate speeding bit, a search key built from its name and tags, and a JSON form. initUserGame
 * rebuilds the user list from installed packages and the speed task list, then posts EventBus
 * events. A static list records which items are currently flagged time-free.
 */
package com.valvavia.fmspeed.Manager;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valvavia.fmspeed.EventBusData.UserGameListChange;
import com.valvavia.fmspeed.EventBusData.UserGameListOK;
import com.valvavia.fmspeed.EventBusData.UserGamesStatusChange;
import com.valvavia.fmspeed.ResponseModal.HandleResponse;
import com.valvavia.fmspeed.RocketApp;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.util.PackageTool;
import com.valvavia.fmspeed.util.PinyinUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameDataManager {

    /**
     * Shared by every GameItem; setTimeFree adds or removes the item itself, and add does not
     * check whether the item is already present.
     */
    static List<GameItem> mTimeFreeGames = new ArrayList<>();

    /**
     * Resets the flag through the field rather than setTimeFree, so the list is not changed while
     * it is being walked; then empties it and returns the count it held before.
     */
    public static int clearTimeFreeGames() {
        int size = mTimeFreeGames.size();
        for (int i = 0; i < mTimeFreeGames.size(); i++) {
            mTimeFreeGames.get(i).isTimeFree = false;
        }
        mTimeFreeGames.clear();
        return size;
    }

    public static class ADItem {
        public String name = "";
        public String url = "";
    }

    /**
     * Values 0 to 10 are exclusive states, while GAME_STATUS_SPEEDING (16384) is a single bit
     * above them so it can be OR'ed onto any of them inside gameStatus.
     */
    public static int GAME_STATUS_UNDOWNLOAD = 0;
    public static int GAME_STATUS_NEEDUPDATE = 1;
    public static int GAME_STATUS_DOWNLOADING = 2;
    public static int GAME_STATUS_ERROR = 3;
    public static int GAME_STATUS_DOWNLOADED = 4;
    public static int GAME_STATUS_INSTALLING = 5;
    public static int GAME_STATUS_INSTALLED = 6;
    public static int GAME_STATUS_WAIT = 8;
    public static int GAME_STATUS_UNZIPING = 9;//解压
    public static int GAME_STATUS_UNZIPED = 10;//解压完成
    public static int GAME_STATUS_SPEEDING = 1 << 14;

    public static class GameItem {
        public String img_url;

        public String resourceUrl;

        public String processName;

        public int match_way;
        public String remark;
        public String activityName;

        public List<ADItem> adItems;

        public List<String> appTags;

        public  String local_version;

        public List<AreaItem> areaItems;

        public int game_id;

        private String name;

        public String ver;

        private String search_key;

        /**
         * One base status code, possibly combined with the speeding bit; read it through
         * getGameStatus and isSpeeding to separate the two.
         */
        private int gameStatus = GAME_STATUS_UNDOWNLOAD;
        public long lTotalSize = 0;
        public long lCurrentSize = 0;
        public boolean isSupportSpeed = true;
        public boolean isForceUpdate = true;
        public boolean isForceUpdateOrigin = true;
        public EUnzipStatus unzipStatus = EUnzipStatus.E_UNZIP_STATUS_NULL;
        public boolean isOut = true;
        public boolean isSupportDownload = false;
        public boolean isAutoInstall = false;
        private boolean isTimeFree = false;

        /**
         * Keeps the static list in step with the flag; remove drops the first entry equal to this
         * item, and GameItem does not override equals, so that means this same object.
         */
        public void setTimeFree(boolean timeFree) {
            isTimeFree = timeFree;
            if (isTimeFree) {
                mTimeFreeGames.add(this);
            } else {
                mTimeFreeGames.remove(this);
            }
        }

        public boolean isSpeeding() {
            // Tests only the speeding bit; e.g. INSTALLED plus speeding is 6 | 16384 = 16390, and
            // 16390 & 16384 equals 16384.
            if ((gameStatus & GAME_STATUS_SPEEDING) == GAME_STATUS_SPEEDING) {
                return true;
            }
            return false;
        }

        public int getGameStatus() {
            // Strips the speeding bit, so the 16390 above reads back as 6.
            return (gameStatus & (~GAME_STATUS_SPEEDING));
        }

        /**
         * Any value other than the speeding bit replaces the whole field, which also clears a
         * speeding bit already set.
         */
        public void setGameStatus(int s) {
            // the speeding flag is added on top of the current status
            if (s == GAME_STATUS_SPEEDING) {
                gameStatus |= s;
            } else {
                gameStatus = s;
            }

            // Runs on every status change, so local_version follows the version currently
            // installed under processName.
            local_version = PackageTool.getAppVersion(RocketApp.getAppContext(),  processName);
        }

        public boolean isTimeFree() {
            return isTimeFree;
        }

        /**
         * Returns null if any put or the area loop throws; areaItems must already be set, since
         * its size is read without a check.
         */
        public JSONObject toJson( ){
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("gameStatus", gameStatus);
                json.put("lTotalSize", lTotalSize);
                json.put("lCurrentSize", lCurrentSize);
                json.put("bSupport", isSupportSpeed);
                json.put("bForceUpdate", isForceUpdate);
                json.put("isOut", isOut);
                json.put("isSupportDownload", isSupportDownload);
                json.put("isTimeFree", isTimeFree);
                json.put("img_url", img_url);
                json.put("resourceUrl", resourceUrl);

                json.put("processName", processName);
                json.put("name", name);
                json.put("search_key", search_key);
                json.put("ver", ver);
                json.put("game_id", game_id);
                json.put("match_way", match_way);
                json.put("remark", remark);
                json.put("activityName", activityName);
                // A null or empty version is written as an empty string, so the key is always
                // present.
                json.put("local_version", (TextUtils.isEmpty(local_version)?"":local_version));

                JSONArray arr = new JSONArray();
                for (int i =0; i < areaItems.size(); i++){
                    arr.put(areaItems.get(i).toJson());
                }
                json.put("areaItems", arr);
                return json;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("kcc","GameItem toJson exception:"+e.getMessage());
                return null;
            }
        }

        /**
         * Each syllable from PinyinUtil is uppercased and appended to the key, and its first
         * letter goes to the initials; syllables containing parentheses are skipped. E.g.
         * syllables "wang" and "zhe" give "WANGZHE WZ".
         */
        private static String getPYSearchKey(String name) {
            if (TextUtils.isEmpty(name)) {
                return "";
            }
            List<String> list = PinyinUtil.getPinYinList(name);
            String key = "";
            String jianxie = "";
            for (int i = 0; i < list.size(); i++) {
                String pinyin = list.get(i);
                if (pinyin != null && pinyin.length() > 0) {
                    String jx = pinyin.toUpperCase();
                    if (jx.contains("(") || jx.contains(")"))
                        continue;
                    jianxie += jx.substring(0, 1);
                    key += jx;
                }
            }
            key += (" ");
            key += (jianxie);
            return key;
        }

        /**
         * search_key ends up as the name, its pinyin key, then each comma-separated tag followed
         * by its pinyin key, all joined by spaces; tag is split without a null check, so it must
         * not be null.
         */
        public void setName(String name, String tag) {
            this.name = name;
            this.search_key = name;
            this.search_key += " ";
            this.search_key += getPYSearchKey(name);
            //add tag
            String[] list = tag.split(",");
            for (int i = 0; i < list.length; i++) {
                search_key += " ";
                search_key += list[i];
                search_key += " ";
                search_key += getPYSearchKey(list[i]);
            }
        }

        public String getName() {
            return this.name;
        }

        /**
         * An empty query matches every game. The query is uppercased while the raw name and tags
         * are stored as given, so "abc" matches the pinyin part or an uppercase name but not
         * lowercase letters in the name.
         */
        public boolean containInfo(String str) {
            if( TextUtils.isEmpty(str) )
                return true;

            String search = str.toUpperCase();
            return search_key.contains(search);
        }
    }


    public static class AreaItem {
        public int id = 0;
        public String areaName = "";
        public int    isRecommended = 0;

        public JSONObject toJson() {
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("id", id);
                json.put("areaName", areaName);
                json.put("isRecommended", isRecommended);
                return json;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("kcc","AreaItem toJson exception:"+e.getMessage());
                return null;
            }
        }
    }

    public enum EUnzipStatus {
        E_UNZIP_STATUS_NULL,
        E_UNZIP_STATUS_ING,
        E_UNZIP_STATUS_OK,
        E_UNZIP_STATUS_FAILED,
    }

    public enum EDataType {
        E_DATA_ALL,
        E_DATA_USER,
        E_DATA_TOP,
    }


    /**
     * Entries are unique by package and game_id through _package_gameid; userGames holds the same
     * GameItem objects, not copies.
     */
    List<GameItem> allGames = new ArrayList<>();
    List<GameItem> userGames = new ArrayList<>();
    /**
     * Filled by addGame with E_DATA_TOP, with no duplicate check.
     */
    List<GameItem> top10Games = new ArrayList<>();
    /**
     * Outer map is concurrent, but each inner per-package map is a plain HashMap.
     */
    ConcurrentHashMap<String, HashMap<Integer, GameItem>> _package_gameid = new ConcurrentHashMap<>();

    /**
     * Holder idiom: the instance is created when getIns first loads this class, and class
     * initialization makes it a single one.
     */
    private static class GameDataInstance {
        private static GameDataManager sInstance = new GameDataManager();
    }

    public static GameDataManager getIns() {
        return GameDataInstance.sInstance;
    }


    /**
     * Returns null for an unknown package; otherwise the live inner map, so changes to it alter
     * the index.
     */
    public HashMap<Integer, GameItem> getGameIdByPackage(String pkg) {
        if (_package_gameid.containsKey(pkg)) {
            return _package_gameid.get(pkg);
        }
        return null;
    }

    /**
     * Only E_DATA_ALL also clears the index; the user and top lists keep their references to items
     * that are no longer in allGames.
     */
    public void clearGames(EDataType type) {
        if (type.equals(EDataType.E_DATA_USER)) {
            userGames.clear();
        } else if (type.equals(EDataType.E_DATA_TOP)) {
            top10Games.clear();
        } else {
            allGames.clear();
            _package_gameid.clear();
        }
    }

    /**
     * For E_DATA_ALL the first item stored for a package and game_id wins and later ones are
     * ignored; E_DATA_USER is ignored here, since user games go through addUserGame.
     */
    public void addGame(GameItem game, EDataType type) {
        if (game == null) {
            return;
        }
        if (type.equals(EDataType.E_DATA_ALL)) {
            if (!_package_gameid.containsKey(game.processName)){
                _package_gameid.put(game.processName, new HashMap<Integer, GameItem>());
            }

            HashMap<Integer, GameItem> h_pdg = _package_gameid.get(game.processName);

            if (!h_pdg.containsKey(game.game_id)) {
                allGames.add(game);
                h_pdg.put(game.game_id, game);
            }
        } else if (type.equals(EDataType.E_DATA_TOP)) {
            top10Games.add(game);
        }
    }

    /**
     * Returns the game with its state: 1 if it was already a user game, 0 if it was just added.
     */
    public Pair<GameItem, Integer> addUserGame(int id, boolean bSort) {
        // The user list is searched first, so asking twice for the same id never adds it twice.
        for (int i = 0; i < userGames.size(); ++i) {
            GameItem g = userGames.get(i);
            if (g != null && g.game_id == id) {
                return new Pair<>(g, 1);
            }
        }

        // Only ids present in allGames can be added; an unknown id returns null, so the full
        // catalog must be loaded beforehand.
        for (int i = 0; i < allGames.size(); ++i) {
            GameItem g_a = allGames.get(i);
            if (g_a == null)
                continue;

            if (g_a.game_id == id) {
                userGames.add(g_a);
                if (bSort) {
                    sortUserGame();
                }
                return new Pair<>(g_a, 0);
            }
        }

        return null;
    }

    /**
     * Linear scan that returns the first item whose id matches, or null.
     */
    public GameItem getByGameID(int gameid, boolean bUser) {
        List<GameItem> r = bUser ? userGames : allGames;
        for (int i = 0; i < r.size(); ++i) {
            if (r.get(i).game_id == gameid) {
                return r.get(i);
            }
        }
        return null;
    }

    public GameItem get(int index, boolean bUser) {
        List<GameItem> r = bUser ? userGames : allGames;
        if (index >= 0 && index < r.size()) {
            return r.get(index);
        }
        return null;
    }

    /**
     * Removes only from the chosen list; _package_gameid keeps its entry, so addGame will still
     * skip that game until clearGames(E_DATA_ALL) runs.
     */
    public boolean delGameByIndex(int index, boolean bUser) {
        List<GameItem> r = bUser ? userGames : allGames;
        if (index >= 0 && index < r.size()) {
            r.remove(index);
            return true;
        }
        return false;
    }

    public boolean delGameByGameID(int gameid, boolean bUser) {
        List<GameItem> r = bUser ? userGames : allGames;
        for (int i = 0; i < r.size(); ++i) {
            if (r.get(i).game_id == gameid) {
                r.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Hands out the internal lists themselves, so callers' changes affect this manager.
     */
    public List<GameItem> getGames(EDataType type) {
        if (type.equals(EDataType.E_DATA_USER)) {
            return userGames;
        } else if (type.equals(EDataType.E_DATA_TOP)) {
            return top10Games;
        } else {
            return allGames;
        }
    }


    public boolean isEmpty(EDataType type) {
        if (type.equals(EDataType.E_DATA_USER)) {
            return userGames.isEmpty();
        } else if (type.equals(EDataType.E_DATA_TOP)) {
            return top10Games.isEmpty();
        } else {
            return allGames.isEmpty();
        }
    }

    public void sortUserGame() {

    }

    /**
     * Moves at most one user game, the first one found in INSTALLING, to UNZIPED per call; the raw
     * field is compared, so a game whose speeding bit is set does not match.
     */
    public void updateInstallingStatus() {
        List<Integer> useChangeList = new ArrayList<>();

        for (int i = 0; i < userGames.size(); i++) {
            GameItem item = userGames.get(i);
            if (item.gameStatus == GAME_STATUS_INSTALLING) {
                item.gameStatus = GAME_STATUS_UNZIPED;
                useChangeList.add(item.game_id);
                break;
            }
        }

        // The event is posted only when a game changed; it carries the changed id and the value 1.
        if (!useChangeList.isEmpty()) {
            EventBus.getDefault().post(new UserGamesStatusChange(useChangeList, 1));
        }

    }

    public final int getTestGameId() {
        // -1 means no test game has been built.
        return mTestGame == null ? -1 : mTestGame.game_id;
    }


    /**
     * Items are only re-added, not reset, so they keep their current status and flags.
     */
    public void initUserGame() {
        userGames.clear();

        // 先从当前手机中遍历, 挑出当前加速器支持的游戏
        PackageManager pm = RocketApp.getAppContext().getPackageManager();

        List<PackageInfo> pinfo = pm.getInstalledPackages(0);// flag = 0, 获取已安装的应用程序包

        for (int i = 0; i < pinfo.size(); i++) {
            PackageInfo pf = pinfo.get(i);

            // Every game id under a matched package is added, so one installed package can bring
            // in several games.
            if (_package_gameid.containsKey(pf.packageName)) {
                HashMap<Integer, GameItem> h_pkg = _package_gameid.get(pf.packageName);
                if (h_pkg != null) {
                    for (Map.Entry<Integer, GameItem> entry : h_pkg.entrySet()) {
                        Integer game_id = entry.getKey();
                        Pair<GameItem, Integer> p = addUserGame(game_id, false);
                        // updateGameItem receives null when the id is not in allGames.
                        HandleResponse.updateGameItem(p == null ? null : p.first, true);
                    }
                }
            }
        }

        // 再从加速器内部的正在加速列表中获取
        List<Integer> appids = SpeedX.getIns().getTaskList();
        // Ids already added from installed packages return the existing entry, so there are no
        // duplicates.
        for (int i = 0; i < appids.size(); i++) {
            Pair<GameItem, Integer> p = addUserGame(appids.get(i), false);
            HandleResponse.updateGameItem(p == null ? null : p.first, true);
        }

        sortUserGame();

        // Both events are posted after sorting, once the list is complete.
        EventBus.getDefault().post(new UserGameListOK());
        EventBus.getDefault().post(new UserGameListChange());

    }

    /**
     * Ids are taken in user-list order; the size check runs after adding, so a max of 0 or less
     * still returns at most one id.
     */
    public List<Integer> getWaitList(int max) {
        List<Integer> ls = new ArrayList<>();
        for (int i = 0; i < userGames.size(); ++i) {
            GameItem g = userGames.get(i);
            if (g.gameStatus == GAME_STATUS_WAIT) {
                ls.add(g.game_id);
            }
            if (ls.size() >= max)
                break;
        }
        return ls;
    }


    /**
     * Built once and reused by later addTestGame calls.
     */
    private GameItem mTestGame;
    public void addTestGame() {
        // Debug builds only, and allGames must not be empty, because remark and areas are copied
        // from its first game.
        if (!DomainConfig.isDebug)
            return;

        if (allGames.isEmpty())
            return;



        if (mTestGame == null){
            PackageManager pm = RocketApp.getAppContext().getPackageManager();

            List<PackageInfo> pinfo = pm.getInstalledPackages(0);


            GameItem firstGame = allGames.get(0);
            //浏览器
            for (int i = 0; i < pinfo.size(); i++) {
                PackageInfo pf = pinfo.get(i);
                if (pf.packageName.contains("browser")) {
                    mTestGame = new GameItem();

                    mTestGame.gameStatus = GAME_STATUS_INSTALLED;
                    mTestGame.setName(pf.applicationInfo.loadLabel(pm).toString(), "测试");
                    mTestGame.img_url = "";
                    mTestGame.resourceUrl = "";
                    mTestGame.processName = pf.packageName;
                    mTestGame.ver = pf.versionName;
                    // Fixed id that getTestGameId reports.
                    mTestGame.game_id = 32767;
                    Intent mIntent = new Intent(Intent.ACTION_MAIN, null);
                    mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    mIntent.setPackage(pf.packageName);
                    List<ResolveInfo> ls_resolveInfo = pm.queryIntentActivities(mIntent, 0);
                    if (!ls_resolveInfo.isEmpty()) {
                        if (!ls_resolveInfo.isEmpty()) {
                            ResolveInfo info = ls_resolveInfo.iterator().next();
                            if (info != null) {
                                mTestGame.activityName = info.activityInfo.name;
                            }
                        }


                        mTestGame.remark = firstGame.remark;

                        // Areas are copied into new AreaItem objects, so changing them does not
                        // affect firstGame.
                        mTestGame.areaItems = new ArrayList<>();
                        for (int j = 0; j < firstGame.areaItems.size(); j++) {
                            AreaItem areaItem = new AreaItem();
                            areaItem.areaName = firstGame.areaItems.get(j).areaName;
                            areaItem.id = firstGame.areaItems.get(j).id;
                            areaItem.isRecommended = firstGame.areaItems.get(j).isRecommended;
                            mTestGame.areaItems.add(areaItem);
                        }
                        break;
                    } else {
                        mTestGame = null;
                        continue;
                    }
                }
            }
        }

        if (mTestGame == null)
            return;

        // Because addGame skips a known package and id, repeated calls add the test game only
        // once, until clearGames(E_DATA_ALL) empties the index.
        addGame(mTestGame, EDataType.E_DATA_ALL);
    }

}
