/*
 * Keeps a shared view of the current transport type and pushes changes to registered listeners.
 * The constructor builds a default-network callback on API 24 and later, or a general request
 * callback on API 21 to 23, and throws on older releases. Both callbacks report a chosen network
 * to NetworkChangeCallback, which classifies it with getTransportType and drops disconnected
 * results. It then stores the code in lastTransport and launches a main-dispatcher coroutine that
 * hands the code to each listener. Launching cancels any coroutine still pending, so rapid changes
 * collapse into the latest one.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import device.AppContext;

import java.util.HashSet;
import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

public final class NetworkMonitor {
    public static final NetworkMonitor.Companion Companion = new NetworkMonitor.Companion();
    /**
     * Built on first read through MonitorFactory, using the application context.
     */
    public static final Lazy instance = LazyKt.lazy(MonitorFactory.INSTANCE);
    /**
     * The HashSet ignores duplicate listeners and gives no fixed notification order.
     */
    public final HashSet<TransportListener> listeners = new HashSet<>();
    /**
     * Handle of the notification coroutine that has not yet finished. The coroutine sets it back
     * to null when done, and the next connected change cancels it first.
     */
    public Job pendingJob;
    public Function1<? super Network, Unit> networkCallback;
    /**
     * The most recent non-zero transport code. The coroutine reads it when it runs rather than
     * receiving it as an argument.
     */
    public Integer lastTransport;

    public NetworkMonitor(Context context) {

        // The callback must exist before either registrar is built, because both store it and call
        // it from onAvailable.
        this.networkCallback = new NetworkChangeCallback(this);
        int sdkInt = Build.VERSION.SDK_INT;
        NetworkCallbackRegistrar callbackRegistrar;
        if (sdkInt >= Build.VERSION_CODES.N) {
            callbackRegistrar = new DefaultNetworkCallback(this.networkCallback);
        } else {
            // Below API 21 no callback mechanism is used, so construction throws
            // IllegalStateException, which surfaces from the first read of instance.
            if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
                throw new IllegalStateException("No listener support for version " + sdkInt);
            }
            callbackRegistrar = new NetworkRequestCallback(this.networkCallback);
        }
        // currentNetwork is null below API 23, and then no initial transport is computed here.
        Network network = this.currentNetwork();
        if (network != null) {
            int transport = this.getTransportType(network);
            if (transport != 0) {
                Iterator<TransportListener> iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    TransportListener listener = iterator.next();
                    listener.onTransportChanged(transport);
                }
            }
        }

        // Registration comes last, so system callbacks can only arrive once the fields above are
        // set.
        callbackRegistrar.register(context);
    }

    /**
     * Recomputes the transport of a changed network and, if connected, cancels any pending
     * notification and schedules a new one for the listeners.
     */
    public static final class NetworkChangeCallback extends Lambda implements Function1 {
        public final NetworkMonitor monitor;

        public NetworkChangeCallback(NetworkMonitor monitor) {
            super(1);
            this.monitor = monitor;
        }

        @Override
        public Object invoke(Object o) {
            Network network = (Network) o;
            int transport = monitor.getTransportType(network);
            // A result of 0 means not connected. Such changes are dropped without cancelling a
            // pending notification, so listeners never receive 0 from this path.
            if (transport != 0) {
                Job job = monitor.pendingJob;
                if (job != null) {
                    // Cancelling before relaunching means that when several changes arrive before
                    // the main thread runs the coroutine, only the latest is delivered.
                    job.cancel((java.util.concurrent.CancellationException) null);
                }

                // Set before the launch, because the coroutine reads the value from the monitor.
                monitor.lastTransport = transport;
                monitor.pendingJob =
                    BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), kotlinx.coroutines.CoroutineStart.DEFAULT, new TransportChangeContinuation(this, null));
            }

            return Unit.INSTANCE;
        }
    }

    public final void addTransportListener(TransportListener listener) {
        listeners.add(listener);
    }

    public final Network currentNetwork() {
        ConnectivityManager connectivityManager = AppContext.INSTANCE.connectivityManager();
        // getActiveNetwork exists from API 23, so before that this returns null.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? connectivityManager.getActiveNetwork() : null;
    }

    /**
     * Returns 0 when not connected, 1 for Wi-Fi, 2 to 5 for 2G to 5G cellular,
     * 6 for other cellular, 10 for Ethernet and 100 for anything else.
     */
    public final int getTransportType(Network network) {
        AppContext context = AppContext.INSTANCE;
        ConnectivityManager manager = context.connectivityManager();
        boolean isCellular;
        boolean isWifi;
        boolean isEthernet;
        // A null argument means the active network. Below API 23 it stays null, and the legacy
        // NetworkInfo path below is used.
        if (network == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            network = manager.getActiveNetwork();
        }

        if (network != null) {
            NetworkCapabilities networkCapabilities = context.connectivityManager().getNetworkCapabilities(network);
            isCellular = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            isWifi = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            isEthernet = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } else {
            // Legacy path: the active network's type constant sets the three flags, and with no
            // active network all three stay false.
            NetworkInfo info = manager.getActiveNetworkInfo();
            Integer type = info != null ? info.getType() : null;
            isWifi = type != null && type == ConnectivityManager.TYPE_WIFI;
            isCellular = type != null && type == ConnectivityManager.TYPE_MOBILE;
            isEthernet = type != null && type == ConnectivityManager.TYPE_ETHERNET;
        }

        // Connectivity is judged from the active network even when a specific network was passed
        // in. So any network reports 0 whenever nothing is active, connected or connecting.
        NetworkInfo activeInfo = context.connectivityManager().getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnectedOrConnecting()) {
            return 0;
        } else if (isWifi) {
            return 1;
        } else if (isCellular) {
            // The subtype also comes from the active network. For example, a subtype of 13 falls
            // in the third group and returns 4, while an unlisted value such as 0 returns 6.
            NetworkInfo info = manager.getActiveNetworkInfo();
            Integer subtype = info != null ? info.getSubtype() : null;
            if (subtype == null) {
                return 6;
            }
            switch (subtype) {
                // 2G
                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                case 16:
                    return 2;
                // 3G
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                case 17:
                    return 3;
                // 4G
                case 13:
                case 18:
                case 19:
                    return 4;
                // 5G
                case 20:
                    return 5;
                default:
                    return 6;
            }
        } else if (isEthernet) {
            return 10;
        } else {
            // Reached for a connected network with none of the three transports, such as one that
            // reports only Bluetooth.
            return 100;
        }
    }

    public static final class Companion {
    }
}
