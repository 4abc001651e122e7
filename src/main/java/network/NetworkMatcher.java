/*
 * Equality predicate that NetworkRequestCallback.onLost passes to removeAll. invoke returns true
 * only when its non-null argument equals the stored network, so only that network is removed.
 */
package network;

import android.net.Network;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NetworkMatcher extends Lambda implements Function1 {
    public final Network network;

    public NetworkMatcher(Network network) {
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
