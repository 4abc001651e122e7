/*
 * Zero-argument function returning a new insertion-ordered LinkedHashSet of capacity 1;
 * HostsParser passes the shared instance so each host's address set is made on demand.
 */
package app.dns;

import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LinkedSetFactory extends Lambda implements Function0 {
    public static final LinkedSetFactory instance = new LinkedSetFactory();

    public LinkedSetFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return new LinkedHashSet<>(1);
    }
}
