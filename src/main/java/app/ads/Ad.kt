/*
 * Defines the common ad contract and gives defaults for most members, so a concrete ad must supply
 * only the listener methods, type, slot, the full show, getAd and isShowing. The same file holds
 * the listener interfaces, an error-code mapper and a factory that builds ads by slot number.
 * Callers get an Ad from AdFactory.create, which registers the listener first, then call load or
 * reload and later show. Ads report back through AdListener2 and RewardListener, whose alias
 * methods forward to one handler that fans out to the other names, so a listener may override
 * whichever name it likes. Most query defaults chain to isLoaded, which is false unless
 * overridden.
 */
package app.ads

import android.app.Activity
import android.view.ViewGroup
import app.ads.pangle.PangleBannerAd
import app.ads.pangle.PangleInterstitial
import app.ads.pangle.PangleNativeAd
import app.ads.pangle.PangleRewardedAd
import com.google.android.gms.ads.rewarded.RewardItem

interface Ad {
    /**
     * Availability comes only from isLoaded, so without an override both stay false.
     */
    fun isAdAvailable(): Boolean {
        return isLoaded()
    }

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

    fun getLocationCount(): Int {
        return 1
    }

    fun removeListener(listener: AdListener2?)

    fun show(
        adContainer: ViewGroup? = null, adContainerId: Int, activity: Activity? = null,
        rewardListener: RewardListener? = null, immediateshow: Boolean = false, reloadadonCloseAd: Boolean = false,
    )

    fun isPremium(): Boolean {
        return false
    }

    fun getAd(): Any?

    fun getLocation(): String {
        return ""
    }

    fun isShowing(): Boolean

    fun shouldReload(): Boolean {
        return false
    }

    // Members some ads and callers use besides the ones above.
    fun isReady(): Boolean = isLoaded()

    fun isLoading(): Boolean = false

    fun canShow(): Boolean = isLoaded()

    fun load() = reload()

    /**
     * The listener is added before loading, so a load that reports back at once still reaches it.
     */
    fun load(listener: AdListener2?) {
        addListener(listener)
        load()
    }

    fun setupCallbacks() {}

    fun getPriority(): Int = 0

    fun getProvider(): Int = getType()

    fun isEnabled(): Boolean = true

    fun getTag(): String = javaClass.simpleName

    fun getNativeAd(): Any? = getAd()

    fun adView(): Any? = getAd()

    fun type(): Int = getType()

    fun setListener(listener: AdListener2?) = addListener(listener)

    /** The ad still holds something to show. */
    fun isValid(): Boolean = getAd() != null

    /** The rewarded slots: 15 (AdMob) and 65 (Pangle). */
    val isRewarded: Boolean
        get() = getSlot() == 15 || getSlot() == 65

    /**
     * Convenience form with no activity or reward listener: showMedia goes in as immediateshow and
     * showCloseButton as reloadadonCloseAd.
     */
    fun show(adContainer: ViewGroup?, adContainerId: Int, showMedia: Boolean, showCloseButton: Boolean) =
        show(adContainer, adContainerId, null, null, showMedia, showCloseButton)

    object AdTypeMapper {
        // Returns one of three values: 0 gives 5, 3 gives 1, and every other code, negatives
        // included, gives 2; the three aliases below share this mapping.
        fun mapType(type: Int): Int {
            return when (type) {
                0 -> 5
                3 -> 1
                else -> 2
            }
        }

        fun fromCode(code: Int) = mapType(code)

        fun fromErrorCode(code: Int) = mapType(code)

        fun mapError(code: Int) = mapType(code)
    }

    interface RewardListener {
        fun onAdShown() {}

        /**
         * Closing forwards to onAdDismissed, so a listener that overrides only onAdDismissed still
         * hears about closes.
         */
        fun onAdClosed() {
            onAdDismissed()
        }

        fun onUserEarnedReward(reward: RewardItem) {
            onRewarded()
        }

        /**
         * A show failure runs onAdFailedToShow, then onAdFailed, then onAdError, then
         * onAdShowFailed; overriding a step without calling super stops the calls below it.
         */
        fun onAdFailed(errorCode: Int) {
            onAdError(errorCode)
        }

        // Names the ads call.
        fun onAdOpened() = onAdShown()

        fun onAdFailedToShow(errorCode: Int) = onAdFailed(errorCode)

        // Names some listeners override.
        fun onAdDismissed() {}

        fun onRewarded() {}

        fun onAdError(errorCode: Int) {
            onAdShowFailed()
        }

        fun onAdShowFailed() {}

        fun onAdLoadRetry() {}
    }


    /**
     * Its overrides either call super or stay empty, so a subclass gets the interface defaults and
     * may override any of them.
     */
    open class AdListenerAdapter : AdListener2 {
        override fun onFailed(code: Int) {
            super.onFailed(code)
        }

        override fun onLoaded() {
        }

        override fun onShown(self: Ad) {
            super.onShown(self)
        }

        override fun onClicked(self: Ad) {
            super.onClicked(self)
        }

        override fun onDismiss() {
        }
    }

    /** The same listener under the name some callers extend. */
    open class AdListener : AdListenerAdapter()

    /**
     * Each event has one name the ads call (onFailed, onLoaded(self), onShown, onClicked,
     * onDismiss, onClosed) and passes on to the other names listeners override.
     */
    interface AdListener2 {
        /**
         * Calls onError first and then onAdFailedToLoad; both do nothing by default.
         */
        fun onFailed(code: Int) {
            onError(code)
            onAdFailedToLoad(code)
        }

        fun onLoaded() {}

        /**
         * Calls the no-argument onLoaded before onLoad(self), so listeners written in either style
         * fire, in that order.
         */
        fun onLoaded(self: Ad) {
            onLoaded()
            onLoad(self)
        }

        fun onShown(self: Ad) {
            onShow(self)
        }

        /**
         * onAdClicked runs before onClick.
         */
        fun onClicked(self: Ad) {
            onAdClicked()
            onClick()
        }

        fun onDismiss() {}

        /** The ad is done (closed, failed or released) and may leave the queues. */
        fun onClosed(self: Ad) {}

        fun onError(code: Int) {}

        fun onAdFailedToLoad(code: Int) {}

        fun onLoad(self: Ad) {}

        fun onShow(self: Ad) {}

        fun onAdClicked() {}

        fun onClick() {}

        // Names the ads call.
        fun onAdLoaded(self: Ad) = onLoaded(self)

        fun onAdFailed(code: Int) = onFailed(code)

        fun onLoadFailed(code: Int) = onFailed(code)

        fun onAdLoadFailed(code: Int) = onFailed(code)

        /**
         * This alias and every later one here end in onClosed(self).
         */
        fun onDetached(self: Ad) = onClosed(self)

        fun onDetach(self: Ad) = onClosed(self)

        fun onAdReleased(self: Ad) = onClosed(self)

        fun onFinish(self: Ad) = onClosed(self)

        fun onAdFinished(self: Ad) = onClosed(self)

        fun onDestroyed(self: Ad) = onClosed(self)

        fun onAdDismiss(self: Ad) = onClosed(self)
    }


    companion object AdFactory {
        /**
         * Chooses the class from the slot number by checking the AdMob codes, then the Pangle
         * codes, then the two Harbour keys read from AdsRepository. Because the Harbour keys are
         * compared last, a key equal to one of the fixed codes builds the AdMob or Pangle ad
         * instead. Harbour ads take no adId. An unmatched type throws IllegalArgumentException.
         * The listener, which may be null, is added before the ad is returned.
         */
        fun create(type: Int, adId: String, listener: AdListener2?): Ad {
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
                throw IllegalArgumentException("Can not find type=$type ad's request, if it's a new type please add this type of request in MyAdRequest.class by your own!")
            }
            return ad
        }
    }
}

/** The slot (factory type) of an ad, as the home screen reads it. */
val Ad.type: Int
    get() = getSlot()

/** The listeners under the short names the ad classes of this package use. */
typealias AdListener2 = Ad.AdListener2
typealias RewardListener = Ad.RewardListener

/** The same mapper under the name some ads use. */
typealias AdtypeMapper = Ad.AdTypeMapper
