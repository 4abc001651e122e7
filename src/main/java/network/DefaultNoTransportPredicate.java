/*
 * Predicate that tells whether a network now reports none of cellular, Wi-Fi, Ethernet, Wi-Fi
 * Aware, Bluetooth or LoWPAN transport. It reads fresh capabilities from the system connectivity
 * manager on each call. DefaultNetworkCallback.onLost passes the shared INSTANCE to removeAll to
 * drop such networks from its tracked set.
 */
package network;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import device.AppContext;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DefaultNoTransportPredicate extends Lambda implements Function1 {
    /**
     * Holds no state, so one instance serves every caller.
     */
    public static final DefaultNoTransportPredicate INSTANCE = new DefaultNoTransportPredicate();

    public DefaultNoTransportPredicate() {
        super(1);
    }

    public final boolean hasNoTransport(Network it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // A network the system no longer knows yields null capabilities, which makes every flag
        // false and the result true, so that network is removed.
        NetworkCapabilities networkCapabilities = AppContext.INSTANCE.connectivityManager().getNetworkCapabilities(it);
        boolean cellular = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        boolean wifi = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean ethernet = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 26 and 27 respectively, these transports count as absent.
        boolean wifiAware = sdkInt >= Build.VERSION_CODES.O && networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
        boolean bluetooth = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        boolean lowpan = sdkInt >= Build.VERSION_CODES.O_MR1 && networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN);
        return !(cellular || wifi || ethernet || wifiAware || bluetooth || lowpan);
    }

    @Override
    public Object invoke(Object o) {
        return hasNoTransport((Network) o);
    }
}
