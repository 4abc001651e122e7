/*
 * Predicate that keeps only non-empty strings; HostsParser needs it because splitting "a  b" on
 * each space yields an empty token between the two spaces.
 */
package app.dns;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NonEmptyFilter extends Lambda implements Function1 {
    public static final NonEmptyFilter instance = new NonEmptyFilter();
    public NonEmptyFilter() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        String p1 = (String) o;
        Intrinsics.checkNotNullParameter(p1, "it");
        return p1.length() > 0;
    }
}
