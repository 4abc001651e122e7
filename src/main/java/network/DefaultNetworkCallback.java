/*
 * Tracks the networks that a default-network callback reports and, each time one arrives, picks a
 * single network to pass to a supplied function. onAvailable adds the network to an
 * insertion-ordered set. It then keeps only networks with a known physical transport and prefers
 * the earliest of those without VPN transport. If none qualifies it takes the earliest VPN
 * network, and failing that the network just reported. onLost prunes the set but reports nothing,
 * and register hooks the instance into the system connectivity service on API 24 and later.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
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

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback
        implements NetworkCallbackRegistrar {
    public final Function1<Network, Unit> callback;
    /**
     * LinkedHashSet keeps arrival order, so "first" in the selection loops means earliest added,
     * and re-adding a tracked network leaves its position unchanged.
     */
    public Set<Network> networks;

    public DefaultNetworkCallback(Function1<? super Network, Unit> callback) {
        super();
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = (Function1<Network, Unit>)callback;
        this.networks = new LinkedHashSet<>();
    }

    @Override
    public void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        super.onAvailable(network);
        // The new network is added before selection, so a non-VPN network that arrived earlier
        // still wins over it.
        this.networks.add(network);
        // networks that run over at least one known transport
        List<Network> connected = new ArrayList<>();
        for (Network element : this.networks) {
            // Capabilities are read again for every tracked network on each arrival. A network
            // whose capabilities are now null drops out of this pass but stays in the set until
            // onLost prunes it.
            NetworkCapabilities capabilities = AppContext.INSTANCE.connectivityManager().getNetworkCapabilities(element);
            boolean cellular = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            boolean wifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean ethernet = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            int sdkInt = Build.VERSION.SDK_INT;
            // The Wi-Fi Aware and LoWPAN constants exist only from API 26 and 27, so on older
            // releases the SDK check stops evaluation before hasTransport is called.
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
            // This fallback scans the whole set, not the filtered list, so a VPN-only network can
            // still be chosen. For example, the set {A: VPN only} gives an empty filtered list,
            // the first loop finds nothing, and A is chosen here.
            for (Network element : this.networks) {
                NetworkCapabilities capabilities = AppContext.INSTANCE.connectivityManager().getNetworkCapabilities(element);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    activeNetwork = element;
                    break;
                }
            }
        }
        // The network passed in is non-null, so the callback never receives null.
        activeNetwork = ((activeNetwork != null) ? activeNetwork : network);
        this.callback.invoke(activeNetwork);
    }

    @Override
    public void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        super.onLost(network);
        // Removal uses equality through the matcher. A second pass then drops any remaining
        // network that now lacks every known transport.
        CollectionsKt.removeAll(this.networks, new DefaultNetworkMatcher(network));
        CollectionsKt.removeAll(this.networks, DefaultNoTransportPredicate.INSTANCE);
        this.networks.size();
    }

    @Override
    public void register(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // registerDefaultNetworkCallback exists from API 24, so on older releases this method
            // registers nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppContext.INSTANCE.connectivityManager().registerDefaultNetworkCallback(this);
            }
        }
        catch(Exception e){
            // registration failures are ignored
        }
    }
}
