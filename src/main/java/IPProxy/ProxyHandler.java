/*
 * Java handle for a Go object reached through the gomobile Seq bridge. Each instance carries its
 * Go counterpart's reference number and registers it with Seq when built. The other public methods
 * are native calls that run in Go.
 */
package IPProxy;

import go.Seq;

import java.util.Arrays;

public final class ProxyHandler implements Seq.Proxy {
	static {
		// Runs IPProxy's static block, so the bridge is initialised before any native method
		// here is called.
		IPProxy.touch();
	}

	/**
	 * Reference number of the Go object; it is fixed once the constructor sets it.
	 */
	private final int refnum;

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Wraps a Go object that already exists under the given number.
	 */
	ProxyHandler(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	/**
	 * Asks Go to create a new object and wraps the number it returns.
	 */
	public ProxyHandler() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	@Override
	public boolean equals(Object o) {
		// No fields are compared, so any two ProxyHandler objects are equal, and hashCode gives
		// all of them the same value, 1.
		if (o == null || !(o instanceof ProxyHandler)) {
			return false;
		}
		ProxyHandler that = (ProxyHandler) o;

		return true;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {
		});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ProxyHandler").append("{");
		b.append("}");
		return b.toString();
	}

	private static native int __New();

	public native void addByPassIP(String ip);

	public native void addFilterRule(String rule, long mode);

	public native void clearByPassIP();

	public native void clearFilterRules();

	public native void commitByPassIP();

	public native void notifyInvoker(long event, long code, String msg);

	public native void recvIn(byte[] buffer, long size);

	public native boolean startTunnel(String host, String username, String passwd, long port, long protocol);

	public native void stateCB(long state, long code, String msg);

	public native void stopTunnel();

	public native boolean unReachTrace(boolean isRemote);

	public native boolean updateTunnel(String host, String username, String passwd, long port, long protocol);

}
