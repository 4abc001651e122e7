/*
 * Zero-argument function whose only result is a fixed message string about creating a new object.
 */
package app.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CreateMessage extends Lambda implements Function0 {
    public static final CreateMessage INSTANCE = new CreateMessage();

    public CreateMessage() {
        super(0);
    }

    @Override
    public Object invoke() {
        return "create a new object";
    }
}
