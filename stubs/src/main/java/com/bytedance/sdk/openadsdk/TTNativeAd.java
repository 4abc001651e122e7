// Stand-in for the Pangle SDK (not served here): a native ad with fixed plain texts, no icon or
// images, and the placeholder view as its media view (image mode 5). Registering views reports
// the show on the main looper and taps on them as clicks.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import java.util.List;
import stubs.ads.Placeholder;

public class TTNativeAd {
    private final View adView;

    TTNativeAd(Context context) {
        adView = Placeholder.view(context, "Ad");
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }

    public String getTitle() {
        return "Ad";
    }

    public String getDescription() {
        return "Placeholder ad";
    }

    public String getButtonText() {
        return "Open";
    }

    /**
     * Always null here; the Pangle SDK gives the ad's icon image.
     */
    public TTImage getIcon() {
        return null;
    }

    public List<TTImage> getImageList() {
        return null;
    }

    public int getImageMode() {
        return 5;
    }

    public View getAdView() {
        return adView;
    }

    /**
     * Always null here; the Pangle SDK gives its logo view.
     */
    public View getAdLogoView() {
        return null;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews,
                                           List<View> creativeViews, AdInteractionListener listener) {
        if (clickViews != null) {
            for (View v : clickViews) v.setOnClickListener(x -> listener.onAdClicked(x, this));
        }
        if (creativeViews != null) {
            for (View v : creativeViews) v.setOnClickListener(x -> listener.onAdCreativeClick(x, this));
        }
        Placeholder.post(() -> listener.onAdShow(this));
    }
}
