// Stand-in for Google Mobile Ads 19.x (not served here): the view a unified native ad is bound
// to. setNativeAd reports the ad's impression (once per ad) on the main looper; a tap on the registered
// call-to-action view reports a click.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdListener;
import stubs.ads.Placeholder;

public class UnifiedNativeAdView extends FrameLayout {
    private View headlineView;
    private View iconView;
    private View advertiserView;
    private View starRatingView;
    private View bodyView;
    private View priceView;
    private View storeView;
    private View callToActionView;
    private AdChoicesView adChoicesView;
    private MediaView mediaView;
    private UnifiedNativeAd nativeAd;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        nativeAd = ad;
        if (ad == null) return;
        // Only the call-to-action view gets a click listener, and only if it was set before this
        // call; the SDK counts taps on every registered asset view.
        if (callToActionView != null) {
            callToActionView.setOnClickListener(v -> {
                AdListener l = ad.listener();
                if (l != null) l.onAdClicked();
            });
        }
        if (ad.impressed) return;
        ad.impressed = true;
        // The impression is reported once the ad is bound, whether or not the view is shown; the
        // SDK counts it only when the view is on screen.
        Placeholder.post(() -> {
            AdListener l = ad.listener();
            if (l != null) l.onAdImpression();
        });
    }

    public UnifiedNativeAd getNativeAd() {
        return nativeAd;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View v) {
        headlineView = v;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View v) {
        iconView = v;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View v) {
        advertiserView = v;
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public void setStarRatingView(View v) {
        starRatingView = v;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View v) {
        bodyView = v;
    }

    public View getPriceView() {
        return priceView;
    }

    public void setPriceView(View v) {
        priceView = v;
    }

    public View getStoreView() {
        return storeView;
    }

    public void setStoreView(View v) {
        storeView = v;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View v) {
        callToActionView = v;
    }

    public AdChoicesView getAdChoicesView() {
        return adChoicesView;
    }

    public void setAdChoicesView(AdChoicesView v) {
        adChoicesView = v;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView v) {
        mediaView = v;
    }
}
