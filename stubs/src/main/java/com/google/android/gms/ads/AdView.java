// Stand-in for Google Mobile Ads 19.x (not served here): the banner view. Loading puts a plain
// placeholder in it and reports loaded (or the stand-in's fail code) on the main looper; the first
// attach to a window reports an impression, a tap a click.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import stubs.ads.Placeholder;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;
    private boolean impressed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This can be set again here; the SDK throws IllegalStateException when the ad size is set a
     * second time.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * This can be set again here; the SDK throws IllegalStateException when the ad unit id is set
     * a second time.
     */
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
     * Neither the ad size nor the ad unit id is checked, unlike the SDK, which throws
     * IllegalStateException if either is unset at loadAd.
     */
    public void loadAd(AdRequest request) {
        Placeholder.post(() -> {
            AdListener l = adListener;
            if (!Placeholder.fills()) {
                if (l != null) l.onAdFailedToLoad(Placeholder.failCode);
                return;
            }
            removeAllViews();
            int height = adSize == null ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density);
            android.view.View v = Placeholder.view(getContext(), "Ad");
            v.setOnClickListener(x -> {
                if (adListener != null) adListener.onAdClicked();
            });
            addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            loaded = true;
            if (l != null) l.onAdLoaded();
            if (isAttachedToWindow()) impression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) impression();
    }

    private void impression() {
        if (!impressed && adListener != null) {
            impressed = true;
            adListener.onAdImpression();
        }
    }

    public void destroy() {
        removeAllViews();
        loaded = false;
        adListener = null;
    }
}
