/*
 * Equality predicate that DefaultNetworkCallback.onLost passes to removeAll. invoke returns a
 * Boolean that is true only when its argument equals the stored network, and it throws at once on
 * a null argument.
 */
package network;

import android.net.Network;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DefaultNetworkMatcher extends Lambda implements Function1 {
    public final Network network;

    public DefaultNetworkMatcher(Network network) {
        super(1);
        this.network = network;
    }

    @Override
    public Object invoke(Object o) {
        Network it = (Network) o;
        Intrinsics.checkNotNullParameter(it, "it");
        return Intrinsics.areEqual(it, this.network);
    }
}
