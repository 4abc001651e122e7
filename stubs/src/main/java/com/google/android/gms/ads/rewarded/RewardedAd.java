// Stand-in for Google Mobile Ads 19.x (not served here): the old RewardedAd. Loading reports
// loaded (or the stand-in's fail code) on the main looper. show() opens the placeholder screen
// AdActivity: opened, then the reward only if the screen stays up to the ad's end, then closed.
// A second show, or a show before loading, fails to show.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdRequest;
import stubs.ads.Placeholder;

public final class RewardedAd {
    private boolean loaded;

    /**
     * The context and ad unit id are ignored here.
     */
    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        Placeholder.post(() -> {
            loaded = Placeholder.fills();
            if (loaded) callback.onRewardedAdLoaded();
            else callback.onRewardedAdFailedToLoad(Placeholder.failCode);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            // not ready, or already shown
            Placeholder.post(() -> callback.onRewardedAdFailedToShow(2));
            return;
        }
        loaded = false;
        Placeholder.show(activity, AdActivity.class, new Placeholder.Showing() {
            public void opened() {
                callback.onRewardedAdOpened();
            }

            public void ended() {
                // The type and amount are fixed; the SDK takes them from the ad unit's reward
                // settings.
                callback.onUserEarnedReward(new RewardItem("reward", 1));
            }

            public void closed() {
                callback.onRewardedAdClosed();
            }
        });
    }
}
