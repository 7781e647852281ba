/*
 * Runs a VPN speedup session for one game. startSpeedUp binds the VpnModule service and then works
 * on a worker thread: it pings candidate servers to pick a line, fetches session credentials and
 * traffic filters from the speed domain into mapSpeedObj, and starts the service through the VPN
 * consent flow. The service reports back through onVpnStateChange. That method starts or stops the
 * heartbeat, stamps the start time, sends click reports, posts a SpeedingInfo event and reports a
 * disconnect on a separate thread. nAvgRtt, fPacketLoss and mapSpeedObj are written by the worker
 * thread and read later by those callbacks.
 */
package com.valvavia.fmspeed.SpeedModal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.valvavia.fmspeed.EventBusData.SpeedingInfo;
import com.valvavia.fmspeed.EventListenerActivity;
import com.valvavia.fmspeed.IActivityResult;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.DomainConfig;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.ReportManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.util.AsyncLogger;
import com.valvavia.fmspeed.util.HttpUtil;
import com.valvavia.fmspeed.util.MLog;
import com.valvavia.fmspeed.util.PingNet;
import com.valvavia.fmspeed.util.PingNetEntity;
import com.valvavia.fmspeed.util.STURLEncoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IActivityResult so the result of the system VPN consent screen comes back to
 * onActivityResult.
 */
public class SpeedControl implements IActivityResult
{
    /**
     * VPN_REQUEST_CODE tags the real consent request, while VPN_CONNECT_CODE is only passed
     * internally by SpeedUp when consent already exists, so both paths share onActivityResult.
     */
    private static final int VPN_REQUEST_CODE = 14;
    private static final int VPN_CONNECT_CODE = 15;

    /**
     * Base URL is read once per instance; getVpnLine and ReportDisconnect append their paths to
     * it.
     */
    private String strServerIp = DomainConfig.getSpeedDomain();

    /**
     * Stays null until OnVpnProcessCreated runs; IsSpeeding() answers false while it is null.
     */
    private VpnModule vpnModule = null;
    /**
     * Created on the first successful start and then reused, with its session id replaced on every
     * start.
     */
    private HeartBeat heartbeat = null;
    private Context mContext = null;
    /**
     * Callback-side session flag, separate from the IsSpeeding() method that asks the service;
     * type 2 and type 4 clear it, so disconnect handling runs at most once per successful start.
     */
    private boolean IsSpeeding = false;
    private Intent bindIntent = null;
    private VpnBindConnection connection = new VpnBindConnection(this);
    private NetWorkPresenter presenter = new NetWorkPresenter(false);
    //Vpn连接的平均ping值
    private volatile int nAvgRtt = 0;
    //Vpn的连接的丢包率
    private volatile float fPacketLoss = 100.0f;
    /**
     * Set and cleared by OnVpnProcessCreated and OnVpnProcessDestroy; startSpeedUp rebinds the
     * service whenever it is false.
     */
    private Boolean bIsVpnProcessExist = false;

    /**
     * Read once at construction; gates the upload of type 99 info in onVpnStateChange.
     */
    private boolean bIsReportSpeedInfo = ConfigManager.getIns().isReportSpeedInfo();

    //加速启动游戏
    private GameDataManager.GameItem mGameItem = null;
    //加速启动时间
    private volatile long nStartSpeedTime = 0;

    //加速过程中与Vpn的连线暂存数据
    private Map<String, Object> mapSpeedObj = new ConcurrentHashMap<>();

    /**
     * Binding in the constructor lets the service come up before the first startSpeedUp call.
     */
    public SpeedControl(Context context)
    {
        mContext = context;
        bindVpnModal();
    }

    public synchronized void updateStartTime() {
        nStartSpeedTime = System.currentTimeMillis();
    }

    public long getStartSpeedTime() {
        return nStartSpeedTime;
    }

    public float  getPacketLoss() {
        return fPacketLoss;
    }

    public int getAvgRtt() {
        return nAvgRtt;
    }

    /**
     * Receives state from the service and from this class's own failure paths, which call it with
     * ntype 1 and a nonzero value (1, 3, 4, 5, 6 or 10). Every failure therefore yields a report
     * and an event. The event carries the rtt and loss measured by getBestLine, and its gameId is
     * always 0.
     */
    public void onVpnStateChange(int ntype, int nvalue, String info) {
        AsyncLogger.Logging("Web Module", "Type: " + ntype + " Value:" + nvalue + " " + info);

        Log.i("Web Module", "Type: " + ntype + " Value:" + nvalue + " " + info);

        SpeedingInfo evt = new SpeedingInfo();
        evt.gameId = 0;
        evt.ntype = ntype;
        evt.nvalue = nvalue;
        evt.info = info;
        evt.fPacketLoss = fPacketLoss;
        evt.nAvgRtt = nAvgRtt;
        boolean IsDisconnect = false;
        if (1 == ntype) {
            if (0 == nvalue) {
                // The session id comes from getVpnLine; it is null if the map was cleared and not
                // refilled.
                String session_id = (String) mapSpeedObj.get("session_id");
                if (heartbeat == null) {
                    heartbeat = new HeartBeat(this, session_id);
                }
                heartbeat.setSessionId(session_id);
                heartbeat.Start();
                IsSpeeding = true;
                updateStartTime();
                // A stop time of 0 marks this report as a start.
                ReportManager.reportSpeedupClick(getIngOrNotGameId(), getStartSpeedTime(), 0, "启动加速成功");
            } else {
                long stopTime = System.currentTimeMillis();
                // For a failed start, the start and stop times are the same instant.
                ReportManager.reportSpeedupClick(getIngOrNotGameId(), stopTime, stopTime, TextUtils.isEmpty(info) ? "启动加速失败" : info);
            }
        } else if (2 == ntype) {
            if (IsSpeeding) {
                IsSpeeding = false;
                IsDisconnect = true;
                ReportManager.reportSpeedupClick(getIngOrNotGameId(), getStartSpeedTime(), System.currentTimeMillis(), "停止加速成功");
            }
        } else if (3 == ntype) {

        } else if (4 == ntype) {
            if (IsSpeeding) {
                IsSpeeding = false;
                IsDisconnect = true;
                // Unlike type 2, type 4 also sends the stop action to the service.
                SpeedDown();
            }
        } else if (99 == ntype) {
            // The upload response is ignored, and the early return means type 99 is never posted
            // to EventBus subscribers.
            if (bIsReportSpeedInfo && info.length() > 0) {
                this.presenter.uploadSpeedInfo(getIngOrNotGameId(), info, new INetWork.INetWorkListener() {
                    @Override
                    public void onResponse(final String response, Map<String, Object> params) {
                    }
                });
            }
            return;
        }

        // Runs on a new thread because ReportDisconnect makes a blocking HTTP GET. It reads user,
        // pcName and session_id from mapSpeedObj at the moment it runs.
        if (IsDisconnect) {
            if (heartbeat != null) {
                heartbeat.Stop();
            }

            new Thread(new Runnable() {
                public void run() {
                    ReportDisconnect();
                }
            }).start();
        }

        // Reached for every ntype except 99, including type 3, which changes no state.
        EventBus.getDefault().post(evt);
    }

    public boolean IsSpeeding() {
        if (null != vpnModule) {
            return vpnModule.IsSpeeding();
        }
        return false;
    }

    /**
     * VpnService.prepare returns null when consent was already granted. In that case the start
     * intent is built here and routed through onActivityResult with VPN_CONNECT_CODE. Otherwise
     * the consent screen is launched and onActivityResult builds the intent from mapSpeedObj
     * itself. The false return covers only the already-consented branch, for example a missing
     * srvport failing to unbox.
     */
    private boolean SpeedUp(EventListenerActivity activity)
    {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.addActivityEventListener(this);
            activity.startActivityForResult(intent, VPN_REQUEST_CODE, null);
        } else {
            Intent serviceIntent = new Intent(activity, VpnModule.class);
            try {
                serviceIntent.putExtra("package", (String) mapSpeedObj.get("package"));
                serviceIntent.putExtra("user", (String) mapSpeedObj.get("user"));
                serviceIntent.putExtra("pswd", (String) mapSpeedObj.get("pswd"));
                serviceIntent.putExtra("srvip", (String) mapSpeedObj.get("srvip"));
                serviceIntent.putExtra("srvport", (int) mapSpeedObj.get("srvport"));
                serviceIntent.putParcelableArrayListExtra("net_filter", (ArrayList<NetFilter>) mapSpeedObj.get("net_filter"));
                serviceIntent.putStringArrayListExtra("pkgs", (ArrayList<String>) mapSpeedObj.get("pkgs"));

                // The null activity is fine because onActivityResult never reads its activity
                // argument.
                onActivityResult(null, VPN_CONNECT_CODE, Activity.RESULT_OK, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Tries a plain startService with NeedForeground false first. On Android O and later a
     * background app gets IllegalStateException, so the retry sets the flag true and uses
     * startForegroundService there.
     */
    public void SpeedDown() {
        Intent serviceIntent = new Intent(mContext, VpnModule.class);
        serviceIntent.setAction("stop");
        serviceIntent.putExtra("NeedForeground", false);
        try {
            mContext.startService(serviceIntent);
        } catch (IllegalStateException isEx) {
            serviceIntent.putExtra("NeedForeground", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(serviceIntent);
            } else {
                mContext.startService(serviceIntent);
            }
        }
    }

    /**
     * Clearing bIsVpnProcessExist makes the next startSpeedUp bind the service again.
     */
    public void OnVpnProcessDestroy() {
        vpnModule = null;
        bIsVpnProcessExist = false;
    }

    /**
     * Hands this controller to the module and marks the service as present so startSpeedUp skips
     * rebinding.
     */
    public void OnVpnProcessCreated(VpnModule module) {
        vpnModule = module;
        vpnModule.SetSpeeder(this);
        bIsVpnProcessExist = true;
    }

    /**
     * The bindIntent null check limits this method to one bind per instance; startSpeedUp binds
     * again on its own when bIsVpnProcessExist is false.
     */
    public void bindVpnModal() {
        Log.i("VpnModule", "bindVpnModal");
        if (bindIntent == null) {
            bindIntent = new Intent(mContext, VpnModule.class);
            mContext.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * SpeedDown runs off the caller's thread; the log tags are kept as they stand.
     */
    public void stopSpeed() {
        AsyncLogger.Logging("Web Module", "JSCallSpeedUp In");
        new Thread(new Runnable() {
            public void run() {
                SpeedDown();
            }
        }).start();

        AsyncLogger.Logging("Web Module", "JSCallSpeedUp Out");
    }

    /**
     * Returns at once, and all network work runs on the worker thread. The map and metrics are
     * reset before getBestLine, because that method treats nAvgRtt of 0 as "nothing chosen yet"
     * and writes both metrics. A null server list ends the thread with no state callback. Other
     * failures are reported by getBestLine or getVpnLine themselves.
     */
    public void startSpeedUp(EventListenerActivity activity, GameDataManager.GameItem item, int user_isp, JSONArray jVpnSerList) {

        mGameItem = item;
        //先绑定Vpn服务
        if (false == bIsVpnProcessExist) {
            bindIntent = new Intent(mContext, VpnModule.class);
            mContext.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
        }

        new Thread(new Runnable() {
            public void run() {
                mapSpeedObj.clear();
                nAvgRtt = 0;
                fPacketLoss = 100.0f;

                // Passing true makes getBestLine ping every usable line instead of returning the
                // first entry.
                String bestLine = getBestLine(user_isp, jVpnSerList, true);
                if (TextUtils.isEmpty(bestLine)) {
                    return;
                }

                if (false == getVpnLine(item, bestLine)) {
                    return;
                }

                AsyncLogger.Logging("Web Module", "SpeedKernel Starting");

                // SpeedUp's boolean result is not checked here.
                SpeedUp(activity);

                AsyncLogger.Logging("Web Module", "SpeedKernel Started");
            }
        }).start();
        AsyncLogger.Logging("Web Module", "JSCallSpeedUp Out");
    }


    /**
     * Requests session credentials and filter rules for the chosen configId. It writes mapSpeedObj
     * only after the whole response has parsed, so any failure leaves the map empty and reports
     * ntype 1 through onVpnStateChange. Requires item.areaItems to be non-empty, since the first
     * area's id is read before the try block.
     */
    private boolean getVpnLine(GameDataManager.GameItem item, String configId) {

        String strSessionId = "";
        String strUserName = "";
        String strPassword = "";
        String strSrvIp = "";
        int nServerPort = 0;

        ArrayList<NetFilter> netFliters = new ArrayList<>();
        ArrayList<String> PkgList = new ArrayList<>();

        // Used as the package name unless the game item supports speedup, in which case its
        // processName is used.
        String package_name = "com.demo.jef.x1203";
        if (item.isSupportSpeed) {
            package_name = item.processName;
        }

        String game_id = Integer.toString(item.game_id);
        String area_id = Integer.toString(item.areaItems.get(0).id);
        String ticket = null;
        String pcName = null;
        try {
            ticket = STURLEncoder.encode(UserDataManager.getIns().getUserTicket());
            pcName = STURLEncoder.encode(UserDataManager.getIns().getUserId());
        } catch (UnsupportedEncodingException e) {
            MLog.e("ticket urlencode faile");
        }
        // Falls back to the raw user id when encoding failed or produced an empty string.
        if (pcName == null || pcName.length() == 0) {
            pcName = UserDataManager.getIns().getUserId();
        }

        try {
            String getUrl = strServerIp + "/openapi/speedup/v4/getVpnLine.do";

            HashMap<String, String> params = new HashMap<>();
            {
                UserDataManager userManager = UserDataManager.getIns();

                params.put("channelId", userManager.getChannelID());
                params.put("gameId", game_id);
                params.put("regionId", area_id);
                params.put("configid", configId);
                params.put("barEnv", "0");
                params.put("gid", userManager.getUserId());
                params.put("user", userManager.getUserId());
                params.put("isTimeFree", item.isTimeFree() ?  "1" : "0");
                params.put("pcName", pcName);
                String mac = userManager.getMac();
                // An empty or null MAC falls back to the user id.
                if (mac == null || mac.length() == 0) {
                    mac = userManager.getUserId();
                }
                params.put("mac", mac);
                params.put("ticket", ticket);
                params.put("type","4");
            }

            String result = HttpUtil.sendGet(getUrl, params, "UTF-8");

            // An empty response maps to ntype 1, value 1.
            if (result.isEmpty()) {
                AsyncLogger.Logging("Error", result);
                onVpnStateChange(1, 1, "获取加速配置失败");
                return false;
            }
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            // Server codes map to state values: 1003 to 3, 1005 to 5, 1006 to 6, and anything else
            // to 4 with the server's msg or a default text.
            if (code != 0) {
                AsyncLogger.Logging("Error", "Code:" + code + " " + result);
                if (code == 1003) {
                    onVpnStateChange(1, 3, "时长不足");
                } else if (code == 1005) {
                    onVpnStateChange(1, 5, "账号已在其他地方登录");
                } else if (code == 1006) {
                    onVpnStateChange(1, 6, "登录信息过期，请重新登录");
                } else {
                    String strMsg = "";
                    if (jsonObject.has("msg")) {
                        strMsg = jsonObject.getString("msg");
                    }
                    onVpnStateChange(1, 4, TextUtils.isEmpty(strMsg) ? "未知错误" : strMsg);
                }
                return false;
            }

            strSessionId = jsonObject.getString("sessionid");
            JSONObject jServerdata = jsonObject.getJSONObject("server");

            strUserName = jServerdata.getString("username");
            strPassword = jServerdata.getString("password");
            strSrvIp = jServerdata.getString("server_ip");
            nServerPort = jServerdata.getInt("s5Port");

            // Each processList entry can add its name to the package list and its proxy, block and
            // bypass strings to the filters as NetFilter types 2, 1 and 0; null or empty strings
            // are skipped.
            if (jServerdata.has("processList") && !jServerdata.isNull("processList")) {
                JSONArray processList = jServerdata.getJSONArray("processList");
                for (int i = 0; i < processList.length(); ++i) {
                    JSONObject iData = processList.getJSONObject(i);

                    if (iData.has("name") && !iData.isNull("name")) {
                        String strName = iData.getString("name");
                        if (null != strName && strName.length() > 0) {
                            PkgList.add(strName);
                        }
                    }

                    if (iData.has("proxy") && !iData.isNull("proxy")) {
                        JSONArray proxyList = iData.getJSONArray("proxy");
                        if (null != proxyList) {
                            for (int j = 0; j < proxyList.length(); ++j) {
                                String strProxy = proxyList.getString(j);
		                        if (null != strProxy && strProxy.length() > 0) {
                                netFliters.add(new NetFilter(2, strProxy));
			                    }
                            }
                        }
                    }

                    if (iData.has("block") && !iData.isNull("block")) {
                        JSONArray blockList = iData.getJSONArray("block");
                        if (null != blockList) {
                            for (int j = 0; j < blockList.length(); ++j) {
                                String strBlock = blockList.getString(j);
                                if (null != strBlock && strBlock.length() > 0) {
                                    netFliters.add(new NetFilter(1, strBlock));
			                    }
                            }
                        }
                    }

                    if (iData.has("bypass") && !iData.isNull("bypass")) {
                        JSONArray byPassList = iData.getJSONArray("bypass");
                        if (null != byPassList) {
                            for (int j = 0; j < byPassList.length(); ++j) {
                                String strByPass = byPassList.getString(j);
                                if (null != strByPass && strByPass.length() > 0) {
                                    netFliters.add(new NetFilter(0, strByPass));
			                    }
                            }
                        }
                    }
                }
            }


            // session_id is read later by the heartbeat start and by ReportDisconnect; the
            // remaining keys feed the service start intent.
            mapSpeedObj.put("pcName", pcName);
            mapSpeedObj.put("session_id", strSessionId);
            mapSpeedObj.put("package", package_name);
            mapSpeedObj.put("user", strUserName);
            mapSpeedObj.put("pswd", strPassword);
            mapSpeedObj.put("srvip", strSrvIp);
            mapSpeedObj.put("srvport", nServerPort);
            mapSpeedObj.put("net_filter", netFliters);
            mapSpeedObj.put("pkgs", PkgList);

        } catch (Exception e) {
            AsyncLogger.Logging("Error", e.toString());
            onVpnStateChange(1, 4, "parse Vpn Line data exception");
            return false;
        }
        return true;
    }
    /**
     * Returns a server_id from jVpnSerList, or null on a null list or parse error. Every entry
     * must have load, server_id, server_ip and addedPingLag, or the exception path runs. As a side
     * effect it leaves the chosen line's rtt and loss in nAvgRtt and fPacketLoss.
     */
    private String getBestLine(int user_isp, JSONArray jVpnSerList, boolean isOftenLine) {

        if (null == jVpnSerList) {
            return null;
        }

        //默认取第一个为最优线路
        String bestConfigId = null;

        boolean isDirectVpnServer = false;
        try {
            for (int i = 0; i < jVpnSerList.length(); ++i) {

                JSONObject jsonTmp = jVpnSerList.getJSONObject(i);
                if (null == jsonTmp) {
                    continue;
                }

                String serverLoad = jsonTmp.getString("load");
                String serverConfigID = jsonTmp.getString("server_id");
                String serverIp = jsonTmp.getString("server_ip");

                int addedPingLag = jsonTmp.getInt("addedPingLag");
                int serverIsp = 0;
                if (jsonTmp.has("ISP")) {
                    serverIsp = jsonTmp.getInt("ISP");
                }

                //第一个按默认分配规则，线路满的情况下，就选第一个
                if (TextUtils.isEmpty(bestConfigId)) {
                    // With isOftenLine false the first entry's id is returned with no pinging; the
                    // only caller passes true.
                    if (!isOftenLine) {
                        return serverConfigID;
                    }
                    bestConfigId = serverConfigID;
                }

                // Full lines can still win as the first-entry default, but they are never pinged
                // or compared.
                if ("full".equals(serverLoad)) {
                    continue;
                }

                // ISP线路优先
                boolean bFitIspLine = ((serverIsp & user_isp) > 0);
                // 只要有个ISP, 则不选择其他线路
                if (isDirectVpnServer && !bFitIspLine)
                    continue;

                //ping 获取延迟和丢包率。
                PingNetEntity pingNetEntity = PingNet.ping(new PingNetEntity(serverIp, 4, 4, new StringBuffer()));
                // A result of -1 means the ping gave no average, so that line is skipped.
                int pingRttValue = pingNetEntity.getPingAvgRTT();

                if (pingRttValue != -1) {
                    pingRttValue += addedPingLag;
                    // Before any ISP match, a matching line wins regardless of rtt and a
                    // non-matching one needs a lower rtt. After a match, only matching lines with
                    // lower rtt win. Example with user ISP 2: A (ISP 1, 30 ms) is taken; B (ISP 2,
                    // 80 ms) replaces it despite the higher rtt; C (ISP 2, 60 ms) beats B; result
                    // C with nAvgRtt 60.
                    if ((!isDirectVpnServer && bFitIspLine)
                            ||  (!isDirectVpnServer && (pingRttValue < nAvgRtt || nAvgRtt == 0))
                            ||  (isDirectVpnServer && bFitIspLine && (pingRttValue < nAvgRtt || nAvgRtt == 0))) {
                        nAvgRtt = pingRttValue;
                        fPacketLoss = pingNetEntity.getPacketLoss();

                        if (bFitIspLine) {
                            isDirectVpnServer = true;
                        }

                        bestConfigId = serverConfigID;
                    }
                }
            }
        } catch (Exception e) {
            // The null return makes startSpeedUp stop after this failure has been reported.
            onVpnStateChange(1, 1, "解析加速服务节点异常");
            AsyncLogger.Logging("Web Module", "JSCallSpeedUp Out");
            return null;
        }

        return bestConfigId;

    }

    /**
     * Missing map entries are sent as empty strings, and mac is sent without the user-id fallback
     * used by getVpnLine. The outcome is only logged and never retried.
     */
    private void ReportDisconnect() {

        try {
            String getUrl = strServerIp + "/openapi/speedup/v1/disconn.do";

            HashMap<String, String> params = new HashMap<>();
            {
                UserDataManager userManager = UserDataManager.getIns();

                params.put("channelId", userManager.getChannelID());
                params.put("gid", null==mapSpeedObj.get("user") ? "" : (String)mapSpeedObj.get("user"));
                params.put("user", null==mapSpeedObj.get("user") ? "" : (String)mapSpeedObj.get("user"));
                params.put("pcName", null==mapSpeedObj.get("pcName") ? "" : (String)mapSpeedObj.get("pcName"));
                params.put("mac", userManager.getMac());

                String ticket = null;
                try{
                    ticket = STURLEncoder.encode(UserDataManager.getIns().getUserTicket());
                } catch (UnsupportedEncodingException e) {
                    MLog.e("ticket urlencode faile");
                }

                params.put("ticket", TextUtils.isEmpty(ticket) ? "" : ticket);
                params.put("session_id", mapSpeedObj.get("session_id") != null ? (String)mapSpeedObj.get("session_id") : "");
            }

            String result = HttpUtil.sendGet(getUrl, params, "UTF-8");

            if (result.isEmpty()) {
                MLog.e("上报断开连接  失败");
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            if (code != 0) {
                MLog.e("上报断开连接  失败 Code="+code);
                return;
            }

            MLog.i("用户断开连接："+UserDataManager.getIns().getUserId());

        } catch (Exception e) {

            MLog.e("上报断开连接  异常");
        }
    }

    /**
     * Both request codes end in a "start" action on VpnModule. VPN_REQUEST_CODE rebuilds the
     * extras from mapSpeedObj after the user approves, while VPN_CONNECT_CODE reuses the intent
     * built by SpeedUp. A non-OK result in either path reports ntype 1, value 10.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode,
                                 Intent data)
    {
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent serviceIntent = new Intent(mContext, VpnModule.class);

                serviceIntent.putExtra("package", (String) mapSpeedObj.get("package"));
                serviceIntent.putExtra("user", (String) mapSpeedObj.get("user"));
                serviceIntent.putExtra("pswd", (String) mapSpeedObj.get("pswd"));
                serviceIntent.putExtra("srvip", (String) mapSpeedObj.get("srvip"));
                serviceIntent.putExtra("srvport", (int) mapSpeedObj.get("srvport"));
                serviceIntent.putParcelableArrayListExtra("net_filter", (ArrayList<NetFilter>) mapSpeedObj.get("net_filter"));
                serviceIntent.putStringArrayListExtra("pkgs", (ArrayList<String>) mapSpeedObj.get("pkgs"));

                serviceIntent.setAction("start");
                try {
                    mContext.startService(serviceIntent);
                } catch (IllegalStateException isEx) {
                    // NeedForeground is only added on this retry path; the first attempt leaves it
                    // unset.
                    serviceIntent.putExtra("NeedForeground", true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mContext.startForegroundService(serviceIntent);
                    } else {
                        mContext.startService(serviceIntent);
                    }
                }
            } else {
                onVpnStateChange(1, 10, "VPN服务未授权");
            }
        } else if (requestCode == VPN_CONNECT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A null data intent with RESULT_OK starts nothing and reports nothing.
                if (data != null) {
                    data.setAction("start");
                    try {
                        mContext.startService(data);
                    } catch (IllegalStateException isEx) {
                        data.putExtra("NeedForeground", true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mContext.startForegroundService(data);
                        } else {
                            mContext.startService(data);
                        }
                    }
                }
            } else {
                onVpnStateChange(1, 10, "VPN服务未授权");
            }
        }
    }

    /**
     * Returns 0 unless the callback-side flag says a session is running.
     */
    public int getGameId() {
        if (IsSpeeding) {
            return getIngOrNotGameId();
        }
        return 0;
    }

    /**
     * Returns the last item's id whether or not a session is running, and 0 before any
     * startSpeedUp.
     */
    private int getIngOrNotGameId() {
        return mGameItem == null ? 0 : mGameItem.game_id;
    }

    /**
     * Keeps returning the last item passed to startSpeedUp even after speeding stops.
     */
    public GameDataManager.GameItem getGameItem() {
        return mGameItem;
    }
}
