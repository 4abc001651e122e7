/*
 * An instance is a working Binder callback whose every event does nothing. The stub still unpacks
 * each incoming transaction and replies without exception, then calls one of these empty methods.
 * Subclasses override just the events they need and inherit silence for the rest.
 */
package app.vpn;

import com.miderex.core.analyse.Traffic;
import com.miderex.core.model.Proxy;
import com.miderex.core.model.ProxyQos;
import com.miderex.core.model.RealTimeTrafficLog;

import java.util.List;

/**
 * Callback that ignores every event; listeners override only the events they need.
 */
public class DefaultVpnServiceCallback extends VpnServiceCallback.VpnServiceCallbackStub {
    @Override
    public void onRunningStateChange(int state) {
    }

    @Override
    public void onTrafficUpdate(Traffic traffic, Proxy proxy, long duration) {
    }

    @Override
    public void onRealtimeTrafficUpdate(Traffic traffic, RealTimeTrafficLog log, long time, int type) {
    }

    @Override
    public void onConnectionClosed(Traffic traffic, Proxy proxy, int reason, long duration) {
    }

    @Override
    public void onQosResult(String key, List<ProxyQos> qos) {
    }

    @Override
    public void host(String host) {
    }

    @Override
    public void logCount(String source) {
    }
}
