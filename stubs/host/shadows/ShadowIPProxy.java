// Robolectric shadow standing in for the native side of the gomobile binding IPProxy.IPProxy
// (the Go tunnel engine's package functions): there is no engine library here.
package shadows;

import IPProxy.IPProxy;
import IPProxy.PacketFlow;
import IPProxy.ProxyHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = IPProxy.class, isInAndroidSdk = false)
public class ShadowIPProxy {

    @Implementation
    protected static void _init() {
    }

    /** A new engine handler that calls back through packetFlow. */
    @Implementation
    protected static ProxyHandler getProxyHandler(PacketFlow packetFlow) {
        ProxyHandler handler = new ProxyHandler();
        ShadowProxyHandler engine = Shadow.extract(handler);
        engine.attach(packetFlow);
        return handler;
    }
}
