/*
 * Builds an AdMob adaptive banner when constructed, sized to the screen width minus margins, and
 * starts loading it on the main thread after a short random delay. Load results set the loaded and
 * ready flags, notify the registered AdListener2 objects and log the load time with the resolved
 * country code. show() puts the banner into a container the caller passes in and marks it
 * consumed, so isLoaded reports false from then on. When the view later leaves the window, the
 * attach listener calls destroy(), which tells listeners to dismiss and detach and frees the
 * AdView.
 */
package app.ads

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.miderex.mangovpn.AppApplication
import app.analysis.AdAnalytics
import app.analysis.AnalysisRepository
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.network.LocationStore
import app.util.DisplayUtil
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * position is the slot that getSlot returns and that analytics receives; adId becomes the ad unit
 * id before the first load starts.
 */
class AdmobAdaptiveBannerAd(val position: Int, adId: String) : Ad {
    private var failed = false
    private var loaded = false
    private var index = -1
    private var listeners: MutableList<AdListener2> = ArrayList()
    /**
     * True until a load result arrives; the success callback and the failure callback both set it
     * false.
     */
    private var ready = true
    private var countryCode = ""
    /**
     * Starts at 1 and is replaced only by updateLoadCount, when the cached scene country matches
     * this ad's country code.
     */
    private var loadCount = 1
    /**
     * Set once show() runs; from then on isShowing is true and isLoaded is false, even though the
     * view is still loaded.
     */
    private var consumed = AtomicBoolean(false)
    /**
     * Read at construction and read again in startLoadAd, so isPremium gives the connection state
     * at load time, not at query time.
     */
    private var connected = MangoRepository.getInstance().isConnected
    /**
     * Lets logAdLeave run at most once per instance, while click logging in onAdLeftApplication
     * runs on every call.
     */
    private var reporting = AtomicBoolean(false)
    private var shown = false

    override fun isPremium() = connected

    override fun getSlot() = position

    override fun getType() = 0

    override fun getAd() = adView

    override fun getLocation() = countryCode

    override fun isShowing() = consumed.get()

    override fun isLoaded() = loaded && !consumed.get()

    override fun isReady() = ready

    override fun getLocationCount() = loadCount

    private var adView: AdView? = null

    init {
        trace()
        // Load start time; overwritten with the elapsed time once a load result arrives
        var start = System.currentTimeMillis()
        // The view is built on the application context, so it can exist before show() gives it a
        // container.
        adView = AdView(AppApplication.appContext!!)
        // getAdSize returns null when no default display is available.
        adView?.setAdSize(getAdSize())
        adView?.adListener = object : AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
            }

            override fun onAdClosed() {
                super.onAdClosed()
            }

            override fun onAdImpression() {
                super.onAdImpression()
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
                MemoryDataProvider.adLeaveCount++
                AdAnalytics.logAdClick(index, position)
                if (reporting.compareAndSet(false, true)) {
                    AdAnalytics.logAdLeave(adId)
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                failed = true
                ready = false
                loaded = false
                // The failed view is destroyed and dropped, so a later show() attaches nothing
                // because adView is null.
                adView?.destroy()
                adView = null
                // The loop runs over a copy from getListeners, so a listener can remove itself
                // inside onFailed or onDetached without disturbing the iteration.
                getListeners().forEach {
                    it.onFailed(AdtypeMapper.mapError(errorCode))
                    it.onDetached(this@AdmobAdaptiveBannerAd)
                }
                // start held the launch time, and subtracting it from now gives the load duration
                // in milliseconds; for example, a load started at 1000 that fails at 1800 gives
                // 800.
                start = System.currentTimeMillis() - start
                AnalysisRepository.instance.logRegion(position, start, errorCode, countryCode)
                super.onAdFailedToLoad(errorCode)
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                loaded = true
                ready = false

                trace()
                getListeners().forEach {
                    trace()
                    it.onLoaded(this@AdmobAdaptiveBannerAd)
                }
                // updateLoadCount uppercases the cache's country key and compares it with
                // countryCode, and only a match increments the shared counter; for example, ("us",
                // 4) with countryCode "US" makes loadCount 5.
                val price = AdsRepository.instance.sceneAdCache
                updateLoadCount(price)
                start = System.currentTimeMillis() - start
                // Success goes through the same logging call as failure, with the fixed 2019 in
                // the argument where the failure path passes errorCode.
                AnalysisRepository.instance.logRegion(position, start, 2019, countryCode)
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }
        }
        adView?.adUnitId = adId
        startLoadAd(adView)
    }

    /**
     * While connected, uses the best city node's abbreviation, uppercased. Otherwise, or when the
     * node or its abbreviation is null, it falls back to LocationStore.countryCode.
     */
    private fun resolveCountryCode(): String {
        return if (connected) {
            val bestCityNode = MemoryDataProvider.getBestCityNode()
            if (bestCityNode != null) {
                val code = bestCityNode.abbreviation?.toUpperCase(Locale.ENGLISH)
                code ?: LocationStore.countryCode
            } else {
                LocationStore.countryCode
            }
        } else {
            LocationStore.countryCode
        }
    }

    fun updateLoadCount(currentLocationCount: Pair<String, AtomicInteger>) {
        if (currentLocationCount.first.toUpperCase(Locale.ENGLISH) == countryCode) {
            loadCount = currentLocationCount.second.incrementAndGet()
        }
    }

    /**
     * connected and countryCode are refreshed before the coroutine starts, so the values logged
     * later come from this moment.
     */
    private fun startLoadAd(view: AdView?) {
        connected = MangoRepository.getInstance().isConnected
        countryCode = resolveCountryCode()
        GlobalScope.launch(Dispatchers.Main) {
            // Random.nextLong(100L) yields 0 to 99, so the load waits between 50 and 149 ms.
            delay(50 + Random.nextLong(100L))
            safeLoadAds(view)
        }
    }

    fun isShown() = shown

    /**
     * Null and duplicate listeners are ignored, so each listener gets each callback once.
     */
    override fun addListener(listener: AdListener2?) {
        if (listener == null) {
            trace()
            return
        }
        if (!listeners.contains(listener)) {
            trace()
            listeners.add(listener)
        } else {
            trace()
        }
    }

    override fun reload() {
        super.reload()
    }

    /**
     * Listeners are notified before the view is destroyed; the attach listener also reaches this
     * path when the shown view leaves its window.
     */
    override fun destroy() {
        super.destroy()

        trace()
        getListeners().forEach {
            it.onDismiss()
            it.onDetached(this@AdmobAdaptiveBannerAd)
        }
        adView?.destroy()
        adView = null
    }

    override fun removeListener(listener: AdListener2?) {
        if (listener == null) {
            return
        }

        trace()
        listeners.remove(listener)
    }

    override fun show(
        adContainer: ViewGroup?,
        index: Int,
        activity: Activity?,
        rewardListener: RewardListener?,
        isDirectShow: Boolean,
        isExitConfirm: Boolean
    ) {
        // A banner needs a parent, so a null container throws before any state changes.
        if (adContainer == null) {
            throw IllegalStateException("We need a parent view for showing banner ads")
        }
        this.index = index
        // When the load has failed, adView is null and nothing is attached, but the ad is still
        // marked consumed below.
        adView?.also {
            attachAdView(adContainer, it)
            AdAnalytics.logAdUnit(adView?.adUnitId)
        }
        consumed.getAndSet(true)
    }

    private fun attachAdView(adContainer: ViewGroup, view: AdView) {
        // Empties both the target container and any previous parent, because Android's addView
        // throws when the child already has a parent.
        adContainer.removeAllViews()
        (view.parent as? ViewGroup)?.removeAllViews()
        // This ties the ad's lifetime to the container, because detaching the view from its window
        // destroys the ad.
        view.addOnAttachStateChangeListener(attachListener)
        adContainer.addView(view)
    }

    private fun getListeners(): List<AdListener2> {
        return listeners.toList()
    }

    private var attachListener = object : View.OnAttachStateChangeListener {
        // destroy() nulls adView, and then the listener unregisters itself from the view it was
        // attached to.
        override fun onViewDetachedFromWindow(v: View?) {
            destroy()
            v?.removeOnAttachStateChangeListener(this)
        }

        override fun onViewAttachedToWindow(v: View?) {

        }
    }

    private fun getAdSize(): AdSize? {
        val display = AppApplication.windowManager?.defaultDisplay
        if (display != null) {
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density

            // The result is the width in dp: screen pixels minus the 20 dp margin on each side,
            // divided by density; for example, 1080 px at density 2.75 with each margin at 55 px
            // gives (1080 - 110) / 2.75 = 352 dp.
            val adWidth = ((widthPixels - 2 * DisplayUtil.dpToPx(AppApplication.appContext!!, 20f)) / density).toInt()

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(AppApplication.appContext!!, adWidth)
        }
        return null
    }

    // Retries the load once after a short pause if the first attempt throws
    private suspend fun safeLoadAds(view: AdView?) {
        if (view == null) return
        try {
            view.loadAd(AdRequest.Builder().build())
            return
        } catch (error: Exception) {
            delay(3000)
        }
        try {
            // If the second attempt also throws, listeners are dismissed and detached in place of
            // a load result.
            view?.loadAd(AdRequest.Builder().build())
        } catch (error: Exception) {
            getListeners().forEach {
                it.onDismiss()
                it.onDetached(this@AdmobAdaptiveBannerAd)
            }
        }
    }
}
