package helper;

import android.content.Context;

/** Holds the context that the data-dir lookup of tunnel.FileHelper runs with. */
public final class ContextHelper {
    public final Context context;

    public ContextHelper(Context context) {
        this.context = context;
    }
}
