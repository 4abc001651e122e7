/*
 * Tracks every network the system reports for a request built with the builder's defaults, and on
 * each arrival passes one chosen network to a supplied function. NetworkMonitor uses it on API 21
 * to 23. Selection prefers the earliest tracked network with a known physical transport and no VPN
 * transport, then the earliest VPN network, then the network just reported. On loss it prunes the
 * set and, if any network remains, replays onAvailable with the earliest one so the function
 * learns of the replacement.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import device.AppContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkRequestCallback extends ConnectivityManager.NetworkCallback
        implements NetworkCallbackRegistrar {
    public final Function1<Network, Unit> callback;
    /**
     * Insertion order means the selection loops and the onLost replay pick the earliest-added
     * network.
     */
    public Set<Network> networks;

    public NetworkRequestCallback(Function1<? super Network, Unit> callback) {
        super();
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = (Function1<Network, Unit>)callback;
        this.networks = new LinkedHashSet<>();
    }

    @Override
    public void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        super.onAvailable(network);
        // Adding a network that is already tracked has no effect, which matters when onLost
        // replays one.
        this.networks.add(network);
        // networks that run over at least one known transport
        List<Network> connected = new ArrayList<>();
        for (Network element : this.networks) {
            // A network whose capabilities are null at this moment is skipped here but stays
            // tracked.
            NetworkCapabilities capabilities = AppContext.INSTANCE.connectivityManager().getNetworkCapabilities(element);
            boolean cellular = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            boolean wifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean ethernet = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            int sdkInt = Build.VERSION.SDK_INT;
            // Treated as absent below API 26 and 27 respectively, where these constants do not
            // exist.
            boolean wifiAware = sdkInt >= Build.VERSION_CODES.O && capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
            boolean bluetooth = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
            boolean lowpan = sdkInt >= Build.VERSION_CODES.O_MR1 && capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN);
            if (cellular || wifi || ethernet || wifiAware || bluetooth || lowpan) {
                connected.add(element);
            }
        }
        // prefer a connected network that is not a VPN
        Network activeNetwork = null;
        for (Network element : connected) {
            NetworkCapabilities capabilities = AppContext.INSTANCE.connectivityManager().getNetworkCapabilities(element);
            if (!(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                activeNetwork = element;
                break;
            }
        }
        // otherwise take any VPN network
        if (activeNetwork == null) {
            // Scans all tracked networks, so a VPN without any known physical transport is still
            // eligible. For example, tracked {A: Wi-Fi plus VPN, B: cellular} gives the filtered
            // list [A, B]; A has VPN and B does not, so B is passed on.
            for (Network element : this.networks) {
                NetworkCapabilities capabilities = AppContext.INSTANCE.connectivityManager().getNetworkCapabilities(element);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    activeNetwork = element;
                    break;
                }
            }
        }
        // The network passed in is non-null, so the function never receives null.
        activeNetwork = ((activeNetwork != null) ? activeNetwork : network);
        this.callback.invoke(activeNetwork);
    }

    @Override
    public void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        super.onLost(network);
        // The lost network is dropped first, then any network that has since lost every known
        // transport.
        CollectionsKt.removeAll(this.networks, new NetworkMatcher(network));
        CollectionsKt.removeAll(this.networks, NoTransportPredicate.INSTANCE);
        // Replaying onAvailable with the earliest survivor reports a fallback network. When the
        // set is empty, no update is sent.
        if (!this.networks.isEmpty()) {
            onAvailable(this.networks.iterator().next());
        }
    }

    @Override
    public void register(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // An exception here is swallowed, which leaves the callback unregistered and silent.
            AppContext.INSTANCE.connectivityManager().registerNetworkCallback(new NetworkRequest.Builder().build(), this);
        }
        catch(Exception e){
            // registration failures are ignored
        }
    }
}
