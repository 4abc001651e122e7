package app.ads

import android.app.Activity
import android.view.ViewGroup
import app.ads.pangle.PangleBannerAd
import app.ads.pangle.PangleInterstitial
import app.ads.pangle.PangleNativeAd
import app.ads.pangle.PangleRewardedAd
import com.google.android.gms.ads.rewarded.RewardItem

interface Ad {
    fun isAdAvailable(): Boolean

    fun addListener(listener: AdListener2?)

    open fun reload() {
    }

    fun getType(): Int

    open fun isLoaded(): Boolean {
        return false
    }

    open fun destroy() {
    }

    fun getSlot(): Int

    fun getLocationCount(): Int

    fun removeListener(listener: AdListener2?)

    fun show(
        adContainer: ViewGroup? = null, adContainerId: Int, inactivity: Activity? = null,
        nonrewardListener: RewardListener? = null, immediateshow: Boolean = false, reloadadonCloseAd: Boolean = false,
    )

    fun isPremium(): Boolean

    fun getAd(): Any?

    fun getLocation(): String

    fun isShowing(): Boolean

    fun shouldReload(): Boolean


    object AdTypeMapper {
        fun mapType(type: Int): Int {
            // Source type 0 maps to 5, type 3 maps to 1, and every other value maps to 2.
            return when (type) {
                0 -> 5
                3 -> 1
                else -> 2
            }
        }
    }

    interface RewardListener {
        fun onAdShown()

        fun onAdClosed()

        fun onUserEarnedReward(reward: RewardItem?)

        fun onAdFailed(errorCode: Int)
    }


    open class AdListenerAdapter : AdListener2 {
        override fun onFailed(code: Int) {
        }

        override fun onLoaded() {
        }

        override fun onShown(self: Ad) {
        }

        override fun onClicked(self: Ad) {
        }

        override fun onDismiss() {
        }
    }

    interface AdListener2 {
        fun onFailed(code: Int)

        fun onLoaded()

        fun onShown(self: Ad)

        fun onClicked(self: Ad)

        fun onDismiss()
    }


    /**
     * Every ad gets the listener attached on creation; a null listener is passed through to
     * addListener unchanged.
     */
    companion object AdFactory {
        fun create(type: Int, adId: String, listener: AdListener2?): Ad {
            // The ids 11–19 are assigned to one provider and 61–69 to another, with the same
            // layout inside each range: interstitials at 1, 2, 9; natives at 3, 4, 7; rewarded at
            // 5; banner at 6.
            val ad: Ad = if (type == 11 || type == 19 || type == 12) {
                AdmobInterstitial(type, adId).apply { addListener(listener) }
            } else if (type == 16) {
                AdmobAdaptiveBannerAd(type, adId).apply { addListener(listener) }
            } else if (type == 13 || type == 14 || type == 17) {
                AdmobNativeAd(type, adId).apply { addListener(listener) }
            } else if (type == 15) {
                AdmobRewardedAd(type, adId).apply { addListener(listener) }
            } else if (type == 61 || type == 69 || type == 62) {
                PangleInterstitial(type, adId).apply { addListener(listener) }
            } else if (type == 66) {
                PangleBannerAd(type, adId).apply { addListener(listener) }
            } else if (type == 63 || type == 64 || type == 67) {
                PangleNativeAd(type, adId).apply { addListener(listener) }
            } else if (type == 65) {
                PangleRewardedAd(type, adId).apply { addListener(listener) }
            } else if (type == AdsRepository.specialAdKeyB) {
                HarbourNativeAd(type).apply { addListener(listener) }
            } else if (type == AdsRepository.specialAdKeyA) {
                HarbourInterstitial(type).apply { addListener(listener) }
            } else {
                // An unknown type always throws instead of returning a fallback ad, so callers
                // must only pass the types listed here.
                throw IllegalArgumentException("Can not find type=$type ad's request, if it's a new type please add this type of request in MyAdRequest.class by your own!")
            }
            return ad
        }
    }
}
