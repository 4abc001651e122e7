// Stand-in for Google Mobile Ads 19.x (not served here): the old InterstitialAd. Loading reports
// loaded (or the stand-in's fail code) on the main looper; show() opens the placeholder screen
// AdActivity and reports opened and impression, then closed when that screen is closed.
package com.google.android.gms.ads;

import android.content.Context;
import stubs.ads.Placeholder;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The ad unit id is not checked, unlike the SDK, which throws IllegalStateException when
     * loadAd comes before setAdUnitId.
     */
    public void loadAd(AdRequest request) {
        Placeholder.post(() -> {
            loaded = Placeholder.fills();
            if (adListener == null) return;
            if (loaded) adListener.onAdLoaded();
            else adListener.onAdFailedToLoad(Placeholder.failCode);
        });
    }

    /** Shows the loaded ad once; without a loaded ad nothing happens. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        final AdListener l = adListener;
        Placeholder.show(context, AdActivity.class, new Placeholder.Showing() {
            public void opened() {
                if (l != null) {
                    l.onAdOpened();
                    l.onAdImpression();
                }
            }

            public void ended() {
            }

            public void closed() {
                if (l != null) l.onAdClosed();
            }
        });
    }
}
