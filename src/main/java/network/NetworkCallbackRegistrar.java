/*
 * Single registration entry point, so NetworkMonitor can start either callback variant with one
 * call.
 */
package network;

import android.content.Context;

public interface NetworkCallbackRegistrar {

    void register(Context context);
}
