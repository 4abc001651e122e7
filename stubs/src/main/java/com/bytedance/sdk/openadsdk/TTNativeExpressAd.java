// Stand-in for the Pangle SDK (not served here): an express (banner) ad. render() builds the
// placeholder view and reports it rendered on the main looper; its first attach to a window
// reports the show, a tap a click.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import stubs.ads.Placeholder;

public final class TTNativeExpressAd {
    private final Context context;
    private final float width;
    private final float height;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, float width, float height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Never calls onRenderFail, unlike the Pangle SDK, whose render can report failure.
     */
    public void render() {
        Placeholder.post(() -> {
            View view = Placeholder.view(context, "Ad");
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(v, 0);
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    if (listener != null) listener.onAdShow(v, 0);
                }

                public void onViewDetachedFromWindow(View v) {
                }
            });
            if (listener != null) listener.onRenderSuccess(view, width, height);
        });
    }
}
