/*
 * Exposes a native proxy engine to Java through the Seq bridge. Loading the class readies Seq and
 * runs native setup. After that, getProxyHandler builds a ProxyHandler around a caller's
 * PacketFlow. The PROXY_ values are plain long codes. proxyPacketFlow lets a native-side
 * PacketFlow be called from Java through its reference number.
 */
package IPProxy;

import go.Seq;

public abstract class IPProxy {
	public static final long PROXY_CROXY = 3;

	public static final long PROXY_DIRECT = 1;

	public static final long PROXY_SOCKS5 = 0;

	public static final long PROXY_ST = 2;

	static {
		// The Seq bridge is initialised before _init runs, since _init relies on it.
		Seq.touch();
		_init();
	}

	/**
	 * No instances are made; every member is static or nested.
	 */
	private IPProxy() {
	}

	private static native void _init();

	public static native ProxyHandler getProxyHandler(PacketFlow packetFlow);

	/**
	 * Empty on purpose: other classes call it only to force the static block above to run first.
	 */
	public static void touch() {
	}

	private static final class proxyPacketFlow implements Seq.Proxy, PacketFlow {
		/**
		 * Seq reference number of the native counterpart object; the native methods below are tied
		 * to it.
		 */
		private final int refnum;

		@Override
		public final int incRefnum() {
			// Raises the Seq count for this reference before the number is handed out.
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		proxyPacketFlow(int refnum) {
			this.refnum = refnum;
			// The reference is registered with Seq as soon as the proxy is built.
			Seq.trackGoRef(refnum, this);
		}

		@Override
		public native void protect(long fd);

		@Override
		public native void sendOut(byte[] buffer);

		@Override
		public native void stateCallBack(long state, long code, String msg);

	}

}
