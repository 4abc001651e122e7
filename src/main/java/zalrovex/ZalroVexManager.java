/*
 * Creates one shared ZalroVex lazily through a factory call and returns it on every later call.
 */
package zalrovex;

import android.content.Context;

public class ZalroVexManager {
    public static volatile ZalroVex instance = null;

    public static ZalroVex getInstance(Context context, String key, int type, WifiInfoProvider wifiInfoProvider) {
        if (instance == null) {
            synchronized (ZalroVexManager.class) {
                if (instance == null) {
                    // Only the first successful call's context, key, type and provider reach the
                    // factory, and later arguments are ignored; a null result leaves the next call
                    // to try again.
                    instance = com.pgl.sys.ces.b_2.a(context, key, type, wifiInfoProvider);
                }
            }
        }
        return instance;
    }
}
