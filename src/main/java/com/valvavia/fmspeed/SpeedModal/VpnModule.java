/*
 * Runs an Android VPN service that routes the traffic of chosen apps through a native proxy
 * tunnel. A start intent stores the proxy address, credentials, filter rules and app list, then
 * speedUp(true) on a new thread starts the tunnel, builds the tun interface and launches a
 * PacketReader thread that feeds each packet read from the tun into the ProxyHandler. Packets the
 * proxy returns come back through ProxyCallBack.sendOut and are written to the tun, while its
 * state reports pass to the SpeedControl given by SetSpeeder. A stop intent, an unbind or a revoke
 * tears down the reader, the tun channels and the tunnel, in that order.
 */
package com.valvavia.fmspeed.SpeedModal;

import IPProxy.IPProxy;
import IPProxy.PacketFlow;
import IPProxy.ProxyHandler;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.valvavia.fmspeed.Manager.DomainConfig;
import com.valvavia.fmspeed.R;
import com.valvavia.fmspeed.util.AsyncLogger;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class VpnModule extends VpnService {
    public final static int MSG_VPN_STATE_CHANGE = 0x111;

    public final static String ACTION_START = "start";
    public final static String ACTION_STOP = "stop";
    public final static String NeedForeground = "NeedForeground";

    private final static String TAG = VpnModule.class.getSimpleName();

    private final static boolean TEST_LOCAL= false;
    private final static boolean TEST_SWITCH= false;
    private final static String FakeSndIP = "10.6.6.8";
    private static final int MTU = 1500;
    @SuppressWarnings("FieldCanBeLocal")
    private static final String TUN_IP = "10.6.6.6";// 虚拟网卡设置
    private static final String TUN_DNS = "208.67.220.220";
    private static final String TUN_DNS1 = "208.67.222.222";

    /**
     * Volatile because other threads read it while speedUp sets it. It is set only after the
     * reader thread has started, and cleared first on stop so that sendPacketToTun stops writing
     * before the channels close.
     */
    private volatile boolean speeding = false;
    private FileChannel TunWriter = null;
    private FileChannel TunReader = null;
    private ParcelFileDescriptor vpnIF = null;
    private ProxyHandler proxier = null;
    private SpeedControl speeder = null;
    private PacketReader packReader = null;
    private Thread recvInThread = null;
    private ProxyCallBack javaFuncs = null;
    /**
     * True once startTunnel has succeeded, so that StartProxy updates the running tunnel instead
     * of starting another; it is cleared on teardown along with proxier.
     */
    private boolean bTunnelRuning = false;

    private PendingIntent pendingIntent;

    private String proxyIP;
    private int proxyPort;
    private String authUsername;
    private String authPassword;
    private String packageName;

    /**
     * Replaced from the start intent's extras; the rule and type of each entry go to the proxy
     * every time StartProxy runs.
     */
    private ArrayList<NetFilter> netFilters = new ArrayList<>();

    private ArrayList<String> pkgs = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "VpnModule onBind");
        return vpnBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "VpnModule onUnbind");

        // Stops on a new thread because speedUp joins the reader thread, which would block the
        // caller's thread; the result is reported as state 2 with value 0 on success or 1 on
        // failure.
        Thread sp = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    AsyncLogger.Logging("VPN Module","Stopping");
                    speedUp( false);
                    AsyncLogger.Logging("VPN Module","Stopped");
                    onVpnStateChange(2, 0, "停止加速成功");
                } catch (InterruptedException | IOException e) {
                    onVpnStateChange(2, 1, "停止加速异常 " + e.toString());
                }
            }
        });
        sp.start();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        {
            // Creates the callback and proxy handler up front so StartProxy normally finds proxier
            // ready; after a stop sets proxier to null, StartProxy obtains a new one.
            if(javaFuncs == null)
                javaFuncs = new ProxyCallBack(this);
            if(null != javaFuncs){
                if(proxier == null){
                    proxier = IPProxy.getProxyHandler(javaFuncs);
                }
            }
        }
        Log.i(TAG, "VpnModule Created");
        super.onCreate();
    }

    /**
     * Tears down the tun, reader and proxy tunnel like a stop, before stopping the service.
     */
    @Override
    public void onRevoke() {
        Log.i(TAG, "VpnService shutdown");
        // Repeats the stop branch of speedUp inline, catching each close failure so the remaining
        // resources still close; state 4 is reported and the service is stopped even when nothing
        // was running.
        if(speeding) {
            speeding = false;
            if (null != packReader)
                packReader.Stop();
            if (null != recvInThread) {
                try {
                    recvInThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (null != TunWriter) {
                try {
                    TunWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != TunReader) {
                try {
                    TunReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (vpnIF != null) {
                closeResources(vpnIF);
                vpnIF = null;
            }
            if (null != proxier) {
                proxier.stopTunnel();
                proxier = null;
            }
            bTunnelRuning = false;
        }
        onVpnStateChange(4, 1, "VPN连接被断开");
        stopSelf();
    }

    /**
     * Forwards a state code, a result value and a message to the SpeedControl, and only logs them
     * when no speeder is set. In this class's own calls, state 1 reports a start, 2 a stop and 4 a
     * revoke.
     */
    public void onVpnStateChange(int state, int value, String strMsg){
        if(speeder!=null){
            AsyncLogger.Logging("VPN Module","StateChange:"+state+" Value:"+value+" "+strMsg);
            speeder.onVpnStateChange(state,value,strMsg);
        }
        else{
            AsyncLogger.Logging("VPN Module","StateChange Failed For Speeder Null "+state+" Value:"+value+" "+strMsg);
        }
    }

    /**
     * Writes one packet from the proxy into the tun. Nothing is written unless speeding is set,
     * and write errors are dropped, so packets arriving during teardown are lost without notice.
     */
    public void sendPacketToTun(byte[] bs) {
        ByteBuffer bb = ByteBuffer.wrap(bs);
        try {
            if (null != TunWriter && speeding) {
                TunWriter.write(bb);
            }
        } catch (IOException e) {
        }
    }

    public void SetSpeeder(SpeedControl sc) {
        speeder = sc;
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Log.i(TAG, String.format("VpnModule onStartCommand:%d", startId));

        AsyncLogger.Logging("VPN Module","Received:"+intent);

        // The system delivers a null intent when it restarts this sticky service; nothing is
        // started in that case.
        if (intent == null)
            return START_STICKY;

        if (ACTION_START.equals(intent.getAction())) {
            // Without extras, the values from the previous start are kept.
            if(intent.getExtras()!=null){
                packageName  = intent.getExtras().getString("package");
                authUsername = intent.getExtras().getString("user");
                authPassword = intent.getExtras().getString("pswd");
                proxyIP      = intent.getExtras().getString("srvip");
                proxyPort    = intent.getExtras().getInt("srvport");
                netFilters = intent.getExtras().getParcelableArrayList("net_filter");
                pkgs = intent.getExtras().getStringArrayList("pkgs");
            }

            // speedUp runs off the calling thread because it starts the tunnel and establishes the
            // interface. Any IOException or InterruptedException is reported as state 1 with value
            // 9.
            Thread sp = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        speedUp(true);
                    } catch (IOException | InterruptedException e) {
                        onVpnStateChange(1, 9, "加速失败,指定加速进程失败" + e.toString());
                    }
                }
            });
            sp.start();
        }

        if (ACTION_STOP.equals(intent.getAction())){
            Thread sp = new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        AsyncLogger.Logging("VPN Module","Stopping");
                        speedUp(false);
                        AsyncLogger.Logging("VPN Module","Stopped");
                        onVpnStateChange(2, 0, "停止加速成功");
                    } catch (InterruptedException | IOException e) {
                        onVpnStateChange(2, 1, "停止加速异常 " + e.toString());
                    }
                }
            });
            sp.start();
        }

        return  START_STICKY;
    }

    /**
     * Receives calls from the native proxy and forwards them to the service held in a static
     * field; each new instance replaces that field.
     */
    private static class ProxyCallBack implements PacketFlow {
        public static VpnModule proxyService;

        ProxyCallBack(VpnModule service) {
            proxyService = service;
        }

        @Override
        public void protect(long value) {
            // Narrows the socket handle to int for VpnService.protect, which keeps that socket's
            // traffic out of the tun so the proxy's own connection does not loop back into it.
            proxyService.protect((int) value);
        }

        @Override
        public void sendOut(byte[] bytes) {
            proxyService.sendPacketToTun(bytes);
        }

        @Override
        public void stateCallBack(long state, long code, String msg) {
            proxyService.onVpnStateChange((int) state, (int) code, msg);
        }
    }

    /**
     * Synchronized so that overlapping start and stop threads run one at a time. On start the
     * proxy tunnel comes up first, then the tun is established, then the reader thread starts, and
     * only then is speeding set. Each failing step reports state 1 with its own value (2, 7 or 8)
     * and returns false. Stop undoes these steps in reverse and returns true, including when
     * nothing was running.
     */
    public synchronized boolean speedUp( boolean bStart) throws IOException, InterruptedException {
        if(bStart){
            if(speeding){
                onVpnStateChange(1, 2, "启动加速失败,正在加速中");
                return false;
            }

            AsyncLogger.Logging("VPN Module","Starting");
            if(!StartProxy()) {
                AsyncLogger.Logging("VPN Module","Start Proxy Failed");
                onVpnStateChange(1, 7, "加速引擎启动失败");
                return false;
            }

            Builder builder = new Builder();
            builder.setMtu( MTU);
            builder.addAddress(TUN_IP, 24).addRoute("0.0.0.0", 0)
                    .addDnsServer(TUN_DNS)
                    .addDnsServer(TUN_DNS1);
            // 仅指定应用加速

            if(packageName!=null&&!packageName.isEmpty()){
                // With a package name given, only that app, the non-empty entries of pkgs and, in
                // debug builds, installed packages whose name contains "browser" are routed.
                // Without one, no allow list is set and every app goes through the VPN. A
                // NameNotFoundException skips the remaining additions, but apps already added stay
                // allowed.
                try{
                    builder.addAllowedApplication(packageName);
                    for (int i = 0; i < pkgs.size(); i++) {
                        String pkg = pkgs.get(i);
                        if(null != pkg && (pkg.length()>0))
                            builder.addAllowedApplication(pkg);
                    }

                    //仅内部版镜像加入浏览器类型的app
                    if(DomainConfig.isDebug){
                        List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
                        for (int i = 0; i < packageInfos.size(); i++) {
                            PackageInfo packageInfo = packageInfos.get(i);
                            String str = packageInfo.packageName;
                            if(str.contains("browser")){//如果有浏览器类型的app，则加入
                                builder.addAllowedApplication(str);
                            }
                        }
                    }
                }
                catch(PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }
            }

            //创建 VPN tun 网卡
            vpnIF = builder.setSession(getString(R.string.app_name)).setConfigureIntent(pendingIntent).establish();

            // establish returns null when VPN permission has not been granted; this case is
            // reported as value 8.
            if (null == vpnIF) {
                onVpnStateChange(1, 8, "启动加速失败,虚拟网卡创建失败");
                AsyncLogger.Logging("VPN Module","Create VPN Tun Failed");
                return false;
            }


            // Both channels share the tun's file descriptor: reads yield the apps' outgoing
            // packets, and writes deliver packets back to them.
            TunReader = new FileInputStream(vpnIF.getFileDescriptor()).getChannel();
            TunWriter = new FileOutputStream(vpnIF.getFileDescriptor()).getChannel();

            packReader = new PacketReader(TunReader,proxier);
            recvInThread = new Thread( packReader);
            recvInThread.start();
            AsyncLogger.Logging("VPN Module","Started");
            speeding = true;
            onVpnStateChange(1, 0, "启动加速成功");
        }
        else{
            if(!speeding)
                return true;

            // Cleared before anything closes so that sendPacketToTun stops writing. The reader is
            // then told to stop and joined, so its loop has exited before the channels under it
            // are closed.
            speeding = false;
            if(null != packReader)
                packReader.Stop();
            if(null != recvInThread)
                recvInThread.join();
            if (null != TunWriter) {
                TunWriter.close();
            }
            if (null != TunReader) {
                TunReader.close();
            }
            if (vpnIF != null) {
                closeResources(vpnIF);
                vpnIF = null;
            }
            // Setting proxier to null makes the next StartProxy ask IPProxy for a new handler.
            if(null !=proxier){
                proxier.stopTunnel();
                proxier = null;
            }
            bTunnelRuning = false;
        }

        return true;
    }


    /**
     * When a tunnel is already running, reloads the filter rules, calls updateTunnel and returns
     * true. Otherwise it creates the callback and handler if needed, loads the rules and starts a
     * tunnel, storing the result in bTunnelRuning. Rules are cleared first so that repeated starts
     * do not duplicate them. It returns false only when no handler can be obtained or startTunnel
     * fails.
     */
    private boolean StartProxy(){
        AsyncLogger.Logging("VpnModule","Start Tunnel");
        if(bTunnelRuning){
            proxier.clearFilterRules();
            for (int i = 0; i < netFilters.size(); i++) {
                NetFilter s = netFilters.get(i);
                proxier.addFilterRule(s._rule,s._type);
            }
            proxier.updateTunnel(proxyIP, authUsername, authPassword, proxyPort, 2L);
            return true;
        }
        else{
            if(javaFuncs == null)
                javaFuncs = new ProxyCallBack(this);
            if(proxier == null && javaFuncs!=null){
                proxier = IPProxy.getProxyHandler(javaFuncs);
            }
            if(null != proxier ){
                proxier.clearFilterRules();
                for (int i = 0; i < netFilters.size(); i++) {
                    NetFilter s = netFilters.get(i);
                    proxier.addFilterRule(s._rule,s._type);
                }
                return bTunnelRuning = proxier.startTunnel(proxyIP, authUsername, authPassword, proxyPort, 2L);
            }
        }
        return false;
    }

    /**
     * Lets a bound client get this service instance, so it can call SetSpeeder, speedUp or
     * IsSpeeding directly.
     */
    private VpnModuleBinder vpnBinder = new VpnModuleBinder();
    public class VpnModuleBinder extends Binder{
        public VpnModule getVpnMoudle(){
            return VpnModule.this;
        }
    }

    public boolean IsSpeeding(){return speeding;}

    /**
     * Pulls packets from the tun and hands them to the proxy on its own thread until Stop is
     * called. The flag is volatile so the reader thread sees a change made by the stopping thread.
     */
    private static class PacketReader implements Runnable {
        private volatile boolean Stop = false;
        private FileChannel IOReader;
        private ProxyHandler proxier;
        PacketReader(FileChannel reader,ProxyHandler proxier){
            IOReader = reader;
            this.proxier = proxier;
        }

        void Stop(){
            Stop = true;
        }

        @Override
        public void run() {
            while (!Stop) {
                // Read the outgoing packet from the input stream.
                boolean idle = true;

                // Allocates a fresh MTU-sized buffer on each pass. The proxy receives the whole
                // backing array together with rd, so only the first rd bytes form the packet: a
                // 60-byte packet gives rd 60 in a 1500-byte array.
                ByteBuffer bb = ByteBuffer.allocate(MTU);
                try {
                    int rd = IOReader.read(bb);
                    if (rd > 0 && proxier != null) {
                        idle = false;
                        bb.flip();
                        byte[] bt = bb.array();
                        proxier.recvIn(bt, rd);
                    }

                    // TODO: Sleep-polling is really stupid.
                    if (idle) {
                        // Runs only when the read returned no data, waiting 20 ms before the next
                        // read.
                        Thread.sleep(java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(20));
                    }

                } catch (Exception e) {
                    // Errors are logged and the loop continues, so it ends only through Stop.
                    Log.w(TAG, e.toString(), e);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"VpnService onDestroy");
    }

    /**
     * Closes each resource in turn and ignores IOExceptions, so one failure does not stop the rest
     * from closing.
     */
    private static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException e) {
            }
        }
    }
}
