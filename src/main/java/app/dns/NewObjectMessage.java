/*
 * Stateless log-message lambda; one shared INSTANCE, created at class load, returns the same fixed
 * text on every invoke.
 */
package app.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NewObjectMessage extends Lambda implements Function0 {
    public static final NewObjectMessage INSTANCE;

    static {
        NewObjectMessage ss = new NewObjectMessage();
        INSTANCE = ss;
    }

    public NewObjectMessage() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "create a new object";
    }
}
