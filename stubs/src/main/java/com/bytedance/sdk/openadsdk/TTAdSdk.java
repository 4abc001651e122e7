// Stand-in for the Pangle SDK (not served here): TTAdSdk. init reports success on the main
// looper; from then on isInitSuccess() is true.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import stubs.ads.Placeholder;

public final class TTAdSdk {
    private static volatile boolean initSuccess;
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    /**
     * Ignores context and config and never calls fail, unlike the Pangle SDK's init.
     */
    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        Placeholder.post(() -> {
            initSuccess = true;
            if (callback != null) callback.success();
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
