/*
 * Implementations are passed to IPProxy.getProxyHandler, and IPProxy.proxyPacketFlow implements it
 * for native-side objects.
 */
package IPProxy;

/**
 * Callbacks from the Go tunnel engine to Java: protect the proxy socket from the VPN, write a
 * packet back to the tun, and report a state change.
 */
public interface PacketFlow {
	public void protect(long fd);

	public void sendOut(byte[] buffer);

	public void stateCallBack(long state, long code, String msg);

}
