/*
 * Receives a transport code as returned by NetworkMonitor.getTransportType; the monitor never
 * delivers 0.
 */
package network;

public interface TransportListener {
    void onTransportChanged(int type);
}
