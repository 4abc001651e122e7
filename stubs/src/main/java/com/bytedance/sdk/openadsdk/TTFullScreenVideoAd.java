// Stand-in for the Pangle SDK (not served here): a full-screen video ad. Showing opens the
// placeholder screen PangleAdActivity: shown, then video complete if the screen stays up to the
// end (or skipped if closed before), then closed. It shows once.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import stubs.ads.Placeholder;

public final class TTFullScreenVideoAd {
    private final Context context;
    private FullScreenVideoAdInteractionListener listener;
    private boolean shown;

    TTFullScreenVideoAd(Context context) {
        this.context = context;
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        /**
         * No stub path calls this; the Pangle SDK calls it when the ad's bar is tapped.
         */
        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        if (shown) return;
        shown = true;
        final FullScreenVideoAdInteractionListener l = listener;
        Placeholder.show(activity != null ? activity : context, PangleAdActivity.class, new Placeholder.Showing() {
            private boolean complete;

            public void opened() {
                if (l != null) l.onAdShow();
            }

            public void ended() {
                complete = true;
                if (l != null) l.onVideoComplete();
            }

            public void closed() {
                if (l == null) return;
                if (!complete) l.onSkippedVideo();
                l.onAdClose();
            }
        });
    }
}
