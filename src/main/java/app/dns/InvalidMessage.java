/*
 * Stateless log-message lambda; one shared INSTANCE, created at class load, returns the same fixed
 * text on every invoke.
 */
package app.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class InvalidMessage extends Lambda implements Function0 {
    public static final InvalidMessage INSTANCE;

    static {
        InvalidMessage ss = new InvalidMessage();
        INSTANCE = ss;
    }

    public InvalidMessage() {
        super(0);

    }

    @Override
    public final Object invoke() {
        return "can not use as a message";
    }
}
