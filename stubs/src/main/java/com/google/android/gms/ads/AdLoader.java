// Stand-in for Google Mobile Ads 19.x (not served here): AdLoader for unified native ads. Loading
// hands a placeholder UnifiedNativeAd to the listener (or reports the stand-in's fail code to the
// AdListener) on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import stubs.ads.Placeholder;

public final class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener onLoaded;
    private final AdListener adListener;

    private AdLoader(Builder b) {
        onLoaded = b.onLoaded;
        adListener = b.adListener;
    }

    public void loadAd(AdRequest request) {
        Placeholder.post(() -> {
            if (!Placeholder.fills()) {
                if (adListener != null) adListener.onAdFailedToLoad(Placeholder.failCode);
            } else if (onLoaded != null) {
                onLoaded.onUnifiedNativeAdLoaded(new UnifiedNativeAd(adListener));
            }
        });
    }

    public static final class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener onLoaded;
        private AdListener adListener;

        /**
         * The context and ad unit id are dropped, unlike the SDK, which loads the ad served for
         * that unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            onLoaded = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are dropped here; the SDK applies them to the ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
