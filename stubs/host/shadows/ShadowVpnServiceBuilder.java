// Robolectric shadow standing in for the platform's VPN interface builder (android.net.VpnService.Builder),
// which Robolectric leaves to the real code (it fails on the JVM). The setters VpnModule calls record
// their values; addAllowedApplication refuses a package that is not installed, as the platform does;
// establish() gives a descriptor on a temporary file that serves as the tun.
package shadows;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder last;

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowedApplications = new ArrayList<>();
    private int mtu;
    private String session;
    private PendingIntent configureIntent;
    private File tunFile;

    /** The builder used last (set up or established), or null. */
    public static ShadowVpnServiceBuilder getLast() {
        return last;
    }

    private synchronized VpnService.Builder recorded() {
        last = this;
        return realBuilder;
    }

    @Implementation
    protected synchronized VpnService.Builder setMtu(int mtu) {
        // Zero or negative values are kept too; the platform's builder throws
        // IllegalArgumentException for an mtu below 1.
        this.mtu = mtu;
        return recorded();
    }

    @Implementation
    protected synchronized VpnService.Builder addAddress(String address, int prefixLength) {
        // Not checked here; the platform throws IllegalArgumentException for an invalid address or
        // prefix, as it does for routes and DNS servers.
        addresses.add(address + "/" + prefixLength);
        return recorded();
    }

    @Implementation
    protected synchronized VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return recorded();
    }

    @Implementation
    protected synchronized VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return recorded();
    }

    @Implementation
    protected synchronized VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return recorded();
    }

    @Implementation
    protected synchronized VpnService.Builder setSession(String session) {
        this.session = session;
        return recorded();
    }

    @Implementation
    protected synchronized VpnService.Builder setConfigureIntent(PendingIntent intent) {
        this.configureIntent = intent;
        return recorded();
    }

    /** The tun: a read-write descriptor on a new temporary file (null if none can be made). */
    @Implementation
    protected synchronized ParcelFileDescriptor establish() {
        // Gives a descriptor even if the service was never prepared; the platform's establish()
        // returns null when VpnService.prepare has not been granted or was revoked.
        recorded();
        try {
            tunFile = File.createTempFile("tun", ".bin");
            tunFile.deleteOnExit();
            return ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- what was set, for tests

    /** "address/prefix" */
    public synchronized List<String> getAddresses() {
        return new ArrayList<>(addresses);
    }

    /** "address/prefix" */
    public synchronized List<String> getRoutes() {
        return new ArrayList<>(routes);
    }

    public synchronized List<String> getDnsServers() {
        return new ArrayList<>(dnsServers);
    }

    public synchronized List<String> getAllowedApplications() {
        return new ArrayList<>(allowedApplications);
    }

    public synchronized int getMtu() {
        return mtu;
    }

    public synchronized String getSession() {
        return session;
    }

    public synchronized PendingIntent getConfigureIntent() {
        return configureIntent;
    }

    /** The file behind the descriptor establish() returned, or null before it. */
    public synchronized File getTunFile() {
        return tunFile;
    }
}
