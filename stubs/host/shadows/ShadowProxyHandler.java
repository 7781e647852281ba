// Robolectric shadow standing in for the Go tunnel engine behind IPProxy.ProxyHandler (its native
// methods). startTunnel connects to host:port, on this machine only (numeric loopback addresses;
// anything else is refused), after handing the socket to PacketFlow.protect. Packets from recvIn
// go to the peer and what the peer sends back goes to PacketFlow.sendOut, one packet each, framed
// on the connection by a 2-byte big-endian length. A connection the peer drops while the tunnel
// runs is reported as stateCallBack(4, 0, ...). Filter rules and bypass IPs are only recorded.
package shadows;

import IPProxy.PacketFlow;
import IPProxy.ProxyHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = ProxyHandler.class, isInAndroidSdk = false)
public class ShadowProxyHandler {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final AtomicInteger lastRefnum = new AtomicInteger();
    private static volatile ShadowProxyHandler latest;

    private volatile PacketFlow flow;
    private final List<Map.Entry<String, Long>> filterRules = new ArrayList<>();
    private final List<String> byPassIPs = new ArrayList<>();
    private boolean byPassCommitted;
    private String host;
    private String username;
    private String passwd;
    private long port;
    private long protocol;
    private int connects;

    private Socket socket;
    private DataOutputStream out;
    private Thread reader;

    /** The handler getProxyHandler made last, or null. */
    public static ShadowProxyHandler latest() {
        return latest;
    }

    void attach(PacketFlow flow) {
        this.flow = flow;
        latest = this;
    }

    /** Go objects' reference numbers are not positive. */
    @Implementation
    protected static int __New() {
        return lastRefnum.decrementAndGet();
    }

    @Implementation
    protected synchronized void clearFilterRules() {
        filterRules.clear();
    }

    @Implementation
    protected synchronized void addFilterRule(String rule, long mode) {
        filterRules.add(new AbstractMap.SimpleImmutableEntry<>(rule, mode));
    }

    @Implementation
    protected synchronized void addByPassIP(String ip) {
        byPassIPs.add(ip);
        byPassCommitted = false;
    }

    @Implementation
    protected synchronized void clearByPassIP() {
        byPassIPs.clear();
        byPassCommitted = false;
    }

    @Implementation
    protected synchronized void commitByPassIP() {
        byPassCommitted = true;
    }

    @Implementation
    protected boolean startTunnel(String host, String username, String passwd, long port, long protocol) {
        stopTunnel();
        return connect(host, username, passwd, port, protocol);
    }

    /** Moves the tunnel to the new server: closes the connection and connects again. */
    @Implementation
    protected boolean updateTunnel(String host, String username, String passwd, long port, long protocol) {
        stopTunnel();
        return connect(host, username, passwd, port, protocol);
    }

    /** Closes the connection; no state is reported. */
    @Implementation
    protected void stopTunnel() {
        Thread stopped;
        synchronized (this) {
            closeQuietly(socket);
            socket = null;
            out = null;
            stopped = reader;
            reader = null;
        }
        if (stopped != null && stopped != Thread.currentThread()) {
            try {
                stopped.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Sends buffer[0..size) to the server; lost when no tunnel is up. */
    @Implementation
    protected void recvIn(byte[] buffer, long size) {
        DataOutputStream to;
        synchronized (this) {
            to = out;
        }
        if (to == null) {
            return;
        }
        try {
            synchronized (to) {
                to.writeShort((int) size);
                to.write(buffer, 0, (int) size);
                to.flush();
            }
        } catch (IOException e) {
            // the reader sees the connection go
        }
    }

    @Implementation
    protected void stateCB(long state, long code, String msg) {
        report(state, code, msg);
    }

    @Implementation
    protected void notifyInvoker(long event, long code, String msg) {
        report(event, code, msg);
    }

    @Implementation
    protected boolean unReachTrace(boolean isRemote) {
        return false;
    }

    private boolean connect(String host, String username, String passwd, long port, long protocol) {
        synchronized (this) {
            this.host = host;
            this.username = username;
            this.passwd = passwd;
            this.port = port;
            this.protocol = protocol;
        }
        InetAddress address = loopbackAddress(host);
        if (address == null || port <= 0 || port > 65535) {
            return false;
        }
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            PacketFlow f = flow;
            if (f != null) {
                f.protect(fdOf(channel));
            }
            channel.socket().connect(new InetSocketAddress(address, (int) port), CONNECT_TIMEOUT_MS);
            final Socket s = channel.socket();
            final DataInputStream in = new DataInputStream(s.getInputStream());
            synchronized (this) {
                socket = s;
                out = new DataOutputStream(s.getOutputStream());
                reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(s, in);
                    }
                }, "tunnel-reader");
                reader.setDaemon(true);
                connects++;
                reader.start();
            }
            return true;
        } catch (IOException e) {
            closeQuietly(channel == null ? null : channel.socket());
            return false;
        }
    }

    private void read(Socket s, DataInputStream in) {
        try {
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                PacketFlow f = flow;
                if (f != null) {
                    f.sendOut(packet);
                }
            }
        } catch (IOException e) {
            // the connection is gone
        }
        boolean dropped;
        synchronized (this) {
            dropped = socket == s;
            if (dropped) {
                closeQuietly(s);
                socket = null;
                out = null;
                reader = null;
            }
        }
        if (dropped) {
            report(4, 0, "加速连接已断开");
        }
    }

    private void report(long state, long code, String msg) {
        PacketFlow f = flow;
        if (f != null) {
            f.stateCallBack(state, code, msg);
        }
    }

    /** The address of a numeric loopback host (127.0.0.0/8, ::1), else null; names are never looked up. */
    static InetAddress loopbackAddress(String host) {
        if (host == null) {
            return null;
        }
        try {
            if (host.contains(":")) {
                InetAddress a = InetAddress.getByName(host);
                return a.isLoopbackAddress() ? a : null;
            }
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) {
                return null;
            }
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                    return null;
                }
                bytes[i] = (byte) Integer.parseInt(parts[i]);
            }
            return bytes[0] == 127 ? InetAddress.getByAddress(bytes) : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The socket's descriptor, or -1 where the JVM keeps it out of reach (java.base/sun.nio.ch not opened). */
    private static long fdOf(SocketChannel channel) {
        try {
            Field fdVal = channel.getClass().getDeclaredField("fdVal");
            fdVal.setAccessible(true);
            return fdVal.getInt(channel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // ---- what the engine was told, for tests

    public PacketFlow getPacketFlow() {
        return flow;
    }

    /** (rule, mode) pairs in the order added since the last clearFilterRules. */
    public synchronized List<Map.Entry<String, Long>> getFilterRules() {
        return new ArrayList<>(filterRules);
    }

    public synchronized List<String> getByPassIPs() {
        return new ArrayList<>(byPassIPs);
    }

    public synchronized boolean isByPassCommitted() {
        return byPassCommitted;
    }

    /** The last startTunnel/updateTunnel arguments, in their declared order. */
    public synchronized String getHost() {
        return host;
    }

    public synchronized String getUsername() {
        return username;
    }

    public synchronized String getPasswd() {
        return passwd;
    }

    public synchronized long getPort() {
        return port;
    }

    public synchronized long getProtocol() {
        return protocol;
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    /** How many connections were made (start and update). */
    public synchronized int getConnects() {
        return connects;
    }
}
