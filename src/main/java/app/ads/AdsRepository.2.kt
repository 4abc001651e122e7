package app.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import app.data.AppDataProvider
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AdsRepository {
    /**
     * Per ad type, first is "awaiting show" and second is "exit"; a type counts as awaiting only
     * while first is true and second is not true.
     */
    private val adAwaiting = ConcurrentHashMap<Int, Pair<Boolean?, Boolean?>?>()
    /**
     * Per ad type: the cached ad, a queue of ads created by the preload paths, and the
     * consecutive-failure counter that scheduleRetry checks against 3.
     */
    private val adQueues = ConcurrentHashMap<Int, Triple<kotlinx.coroutines.sync.Semaphore?, ArrayBlockingQueue<Ad>?, AtomicInteger?>?>()
    private val showCounterMap = ConcurrentHashMap<Int, AtomicInteger?>()
    private val animHandler = Handler(Looper.getMainLooper())

    fun reset() {
    }

    fun fillRewardedAds() {
    }

    fun checkAllAwaitingAds() {
    }

    fun closeAdSafely(first: kotlinx.coroutines.sync.Semaphore?) {
    }

    /**
     * Closes the cached ad for every type, zeroes its failure counter and clears only the first
     * slot, so queued ads stay in place.
     */
    fun releaseRewardedAds() {
        for (key in adQueues.keys) {
            val pair = adQueues[key]
            if (pair != null) {
                closeAdSafely(pair.first)
                pair.third?.set(0)
                adQueues[key] = pair.copy(first = null)
            }
        }
    }

    fun releaseInterstitialAd(adType: Int) {
        val pair = adQueues[adType]
        if (pair != null) {
            closeAdSafely(pair.first)
            pair.third?.set(0)
            adQueues[adType] = pair.copy(first = null)
        }
    }

    fun hasInterstitialAdCached(adType: Int): Boolean {
        val pair = adQueues[adType]
        // The result is false when the type has no entry or no cached ad, and otherwise follows
        // d().
        return pair?.first.let { it != null && it.tryAcquire() }
    }

    /**
     * The result is true only for an ad at a shown location that needs no reload and is showing or
     * unavailable, and is not premium; a null ad gives false.
     */
    fun checkBannerAd(ad: Ad?, adKey: String): Boolean {
        if (ad != null && Utils.isShowAdLocation(ad.getType(), ad.getLocation()) && !ad.shouldReload()) {
            if (ad.isShowing() || !ad.isAdAvailable()) {
                if (ad.isPremium()) {
                    return false
                }
                return true
            }
            return false
        }
        return false
    }

    fun hasAwaitingShowAd(adType: Int): Boolean {
        val pair = adAwaiting[adType]
        // A true second flag means the wait was cancelled, so the pending show no longer counts
        // even though first stays true.
        if (pair == null || pair.second == true) {
            return false
        }
        return pair.first == true
    }

    /**
     * Only a pending, not-yet-cancelled wait is marked (true, true); entries that are missing or
     * already cancelled stay unchanged.
     */
    fun destroyAwaitingShowAdNow(adType: Int) {
        adAwaiting[adType]?.let { pair ->
            if (pair.first == true && pair.second == false) {
                adAwaiting[adType] = Pair(true, true)
            }
        }
    }

    fun setAwaitingShowAd(adType: Int, isExit: Boolean) {
        adAwaiting[adType] = Pair(true, isExit)
    }

    fun getAdQueues() = adQueues
    fun getShowCounterMap() = showCounterMap
    fun getAdAwaiting() = adAwaiting

    class TypeHolder(val type: Int)
    class ShowCounter(val count: Int)
    class RetryCounter(val count: Int)
    class LoadFailure(val exception: Exception)

    inner class PreloadRewardedAdsCoroutine(
        val adType: Int,
        val adId: String
    ) {
        inner class PreloadRewardedAdListener : Ad.AdListenerAdapter() {
            inner class DismissResult(val result: Boolean?)
            inner class FailureCode(val code: Int)

            /**
             * Counts the failure and retries after the configured timeout for code 1, after 3
             * seconds for code 5, and after 1 second for any other code.
             */
            override fun onFailed(code: Int) {
                FailureCode(code)
                closeAdSafely(adQueues[adType]?.first)
                adQueues[adType]?.third?.incrementAndGet()
                if (code == 1) {
                    scheduleRetry(adType, AppDataProvider.getTimeoutSeconds())
                } else {
                    scheduleRetry(adType, if (code == 5) 3 else 1)
                }
            }

            override fun onLoaded() {
                super.onLoaded()
            }

            override fun onShown(self: Ad) {
                closeAdSafely(adQueues[adType]?.first)
                val result = adQueues[adType]?.second?.remove(self)
                AdsRepository.tag
                DismissResult(result)
            }

            override fun onClicked(self: Ad) {
                // A click zeroes the failure counter, so later failures start counting from zero
                // again.
                adQueues[adType]?.third?.getAndSet(0)
            }
        }

        fun invokeSuspend() {
            val entry = adQueues[adType]
            // A new ad is created and queued only while a cached ad exists and d() is true for it.
            if (entry?.first.let { it != null && it.tryAcquire() }) {
                Ad.create(adType, adId, PreloadRewardedAdListener()).also {
                    adQueues[adType]?.second?.offer(it)
                }
            }
        }
    }

    inner class PreloadNativeAdsCoroutine(
        val adType: Int,
        val adId: String,
        val listener: Ad.AdListenerAdapter
    ) {
        inner class InterstitialLoadListener : Ad.AdListenerAdapter()

        fun invokeSuspend() {
            val entry = adQueues[adType]
            /**
             * This uses the same gate as the rewarded preload: nothing is created unless d() is
             * true for the cached ad of this type.
             */
            if (entry?.first?.tryAcquire() == true) {
                Ad.create(adType, adId, InterstitialLoadListener()).also {
                    it.addListener(listener)
                    adQueues[adType]?.second?.offer(it)
                }
            }
        }
    }

    class ShowHomeBannerAdCoroutine(
        val ad: Ad?,
        val listener: Ad.AdListenerAdapter,
        val container: ViewGroup,
        val location: Int,
        val hasBannerAd: Ref.BooleanRef
    ) {
        /**
         * Returns true and sets the shared flag whenever an ad was given, even though show itself
         * reports nothing back.
         */
        fun invokeSuspend(): Boolean {
            ad?.addListener(listener)
            ad?.show(container, location, null, null, true, false)
            val hasAd = ad != null
            hasBannerAd.element = hasAd
            return hasAd
        }
    }

    fun preloadNativeAds(adType: Int, adId: String, retryInterval: Int) {
        MainScope().launch {
            PreloadNativeAdsCoroutine(adType,adId,object : Ad.AdListenerAdapter() {
                override fun onLoaded() {
                    // A successful load zeroes the failure count, and a positive interval chains
                    // another preload after that many seconds.
                    adQueues[adType]?.third?.set(0)
                    if (retryInterval > 0) {
                        scheduleRetry(adType, retryInterval)
                    }
                }

                override fun onFailed(errorCode: Int) {
                    adQueues[adType]?.third?.incrementAndGet()
                    when (errorCode) {
                        1 -> scheduleRetry(adType, AppDataProvider.getTimeoutSeconds())
                        5 -> scheduleRetry(adType, 3)
                        else -> scheduleRetry(adType, 1)
                    }
                }
            }).apply {
                invokeSuspend()
            }
        }
    }

    private fun scheduleRetry(adType: Int, delaySeconds: Int) {
        // Stops retrying after 3 consecutive failures. The `!!` throws when the type has no entry
        // or no counter, so adQueues must hold a counter for every retried type.
        if (adQueues[adType]?.third?.get()!! >= 3) return
        animHandler.postDelayed({
            // The retry reuses the delay as the next retryInterval, so each later success
            // reschedules itself on the same period.
            preloadNativeAds(adType, Utils.getAdID(adType), delaySeconds)
        }, delaySeconds * 1000L)
    }

    @ExperimentalCoroutinesApi
    suspend fun showHomeBannerAd(ad: Ad?, containerId: Int, delay: Long): Boolean {
        val activity = ActivityManagerProxy.getTopActivity()
        if (!(activity is LifecycleOwner && containerId > 0)) {
            return false
        }
        val container = activity.findViewById<ViewGroup>(containerId)
        if (container != null) {
            if (!isAttachedToWindow(container, activity)) return false
            val hasBannerAd = Ref.BooleanRef()
            hasBannerAd.element = false
            val adListener = object : Ad.AdListenerAdapter() {
                override fun onLoaded() { }

                override fun onShown(self: Ad) {
                    if (self.getType() == 2) {
                        adQueues[2]?.third?.set(0)
                    }
                }

                override fun onClicked(self: Ad) {
                }

                override fun onFailed(errorCode: Int) {
                    // Codes 1 and 5 get no banner retry here. Other codes retry after delay minus
                    // 10 s, with a floor of 5 s, and each retry halves delay; for example, 40000
                    // ms retries after 30000 ms and passes 20000 on.
                    if (errorCode != 1 && errorCode != 5) {
                        val actualDelay = delay
                        val adPair = adQueues[2]
                        // Relies on adQueues[2] having a counter; the `!!` throws when it is
                        // absent.
                        if (adPair?.third?.get()!! >= 3) return
                        animHandler.postDelayed({
                            MainScope().launch {
                                showHomeBannerAd(ad, containerId, actualDelay / 2)
                            }
                        }, (actualDelay - 10000).coerceAtLeast(5000L))
                    }
                }
            }
            return ShowHomeBannerAdCoroutine(ad, adListener, container, containerId, hasBannerAd).invokeSuspend()
        }

        return false
    }

    fun isAttachedToWindow(container: ViewGroup, activity: Activity): Boolean {
        // When the view is detached, it is checked once more only while the activity is resumed;
        // otherwise the result is false.
        return if (container.isAttachedToWindow) {
            true
        } else {
            if (ProcessLifecycleDispatcher.isActivityResumed(activity)) {
                container.isAttachedToWindow
            } else {
                false
            }
        }
    }
}
