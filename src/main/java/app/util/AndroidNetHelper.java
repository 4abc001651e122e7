/*
 * Static forwards to the Kotlin object's INSTANCE, so Java callers need not write INSTANCE. Each
 * one returns or does whatever the object's own method does, with no checks here.
 */
package app.util;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.Closeable;

/** The name app.proxy uses for helper.AndroidNetHelper, from Java and Kotlin. */
public final class AndroidNetHelper {
    public static final helper.AndroidNetHelper INSTANCE = helper.AndroidNetHelper.INSTANCE;

    public static NetworkCapabilities capabilitiesOf(ConnectivityManager manager, Network network) {
        return INSTANCE.getNetworkCapabilities(manager, network);
    }

    public static void closeQuietly(Closeable closeable, String tag) {
        INSTANCE.closeQuietly(closeable, tag);
    }
}
