/*
 * Lazy initializer behind NetworkMonitor.instance: the first read calls invoke to build a monitor
 * from the application context, and later reads reuse that monitor.
 */
package network;

import device.AppContext;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MonitorFactory extends Lambda implements Function0 {
    public static final MonitorFactory INSTANCE = new MonitorFactory();

    @Override
    public Object invoke() {
        return new NetworkMonitor(AppContext.INSTANCE.applicationContext());
    }

    public MonitorFactory() {
        super(0);
    }
}
