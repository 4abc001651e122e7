package app.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Shared lambda that returns a fixed log string.
 */
public final class StartServerMessage extends Lambda implements Function0 {
    public static final StartServerMessage INSTANCE;

    static {
        StartServerMessage servers = new StartServerMessage();
        INSTANCE = servers;
    }

    public StartServerMessage() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "start local dns server";
    }
}
