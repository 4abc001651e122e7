// Stand-in for Google Mobile Ads 19.x (not served here): the placeholder unified native ad, with
// fixed plain texts and no icon, rating or video. It reports its impression and clicks to the
// AdListener of the AdLoader that loaded it.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;

public final class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    /** An image asset of the ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    private AdListener listener;
    boolean impressed;
    private final VideoController videoController = new VideoController();
    private final MediaContent mediaContent = new MediaContent("Ad");

    public UnifiedNativeAd(AdListener listener) {
        this.listener = listener;
    }

    AdListener listener() {
        return listener;
    }

    /**
     * These texts are fixed; the SDK returns the served ad's own assets.
     */
    public String getHeadline() {
        return "Ad";
    }

    public String getBody() {
        return "Placeholder ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "";
    }

    public String getPrice() {
        return "";
    }

    public String getStore() {
        return "";
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void destroy() {
        listener = null;
    }
}
