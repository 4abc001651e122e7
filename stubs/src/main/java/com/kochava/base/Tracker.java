// Stand-in for the Kochava tracker SDK (not served here): configure() reports no attribution (an
// empty JSON object) to the configured listener on the main looper.
package com.kochava.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Tracker {
    private Tracker() {
    }

    public static void configure(Configuration configuration) {
        AttributionUpdateListener listener = configuration.listener;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                listener.onAttributionUpdated("{}");
            } catch (Exception ignored) {
                // a listener that can't read it gets nothing, as with a malformed answer
            }
        });
    }

    public static final class Configuration {
        private AttributionUpdateListener listener;

        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            this.listener = listener;
            return this;
        }
    }
}
