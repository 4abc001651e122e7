/*
 * Stateless log-message lambda; one shared INSTANCE, created at class load, returns the same fixed
 * text on every invoke.
 */
package app.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RealStartServerMessage extends Lambda implements Function0 {
    public static final RealStartServerMessage INSTANCE;

    static {
        RealStartServerMessage ss = new RealStartServerMessage();
        INSTANCE = ss;
    }

    public RealStartServerMessage() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "real start local dns server";
    }
}
