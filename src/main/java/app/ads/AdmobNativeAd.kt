/*
 * Wraps a single AdMob unified native ad request. The constructor builds an AdLoader, then
 * schedules the load on the main thread after a short random delay, retrying once if loadAd
 * throws. The load and failure callbacks store the ad and set state flags. They then notify a
 * snapshot of the registered listeners and report elapsed time together with the resolved region.
 * show either hands the ad to NativeInterstitialActivity through AdCache when no container is
 * given, or inflates and binds it into the container, and afterwards marks the ad consumed.
 */
package app.ads

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.ads.ui.NativeInterstitialActivity
import app.analysis.AdAnalytics
import app.analysis.AnalysisRepository as AnalysisManager
import app.ads2.AdCache
import app.ads2.AdViewRenderer
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.network.LocationStore
import app.util.ObjectFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * position becomes the slot and adId the ad unit. Loading starts from init, so a listener added
 * after a callback has fired gets no replay of onAdLoaded or onAdFailed.
 */
class AdmobNativeAd(position: Int, adId: String) : Ad {

    /**
     * The JvmName keeps this property's getter from clashing with the getSlot() override on the
     * JVM.
     */
    @get:JvmName("slotValue")
    val slot = position

    private var failed: Boolean = false
    var loaded: Boolean = false
        private set
    /**
     * Set only when show takes the full-screen activity route; it drives isShowing and the
     * left-application handling.
     */
    private var interstitialShown = false

    private var nativeAd: UnifiedNativeAd? = null

    /**
     * Stays -1 until show stores the theme; the left-application analytics event reports it.
     */
    private var layoutType: Int = -1
    private var listeners = mutableListOf<Ad.AdListener2>()
    private var detachListener = DetachListener(this)
    private var adUnitId = ""
    /**
     * True until the first load or failure callback runs.
     */
    private var idle = true
    /**
     * Snapshot taken at construction and taken again in startLoadAd before the location is
     * resolved; isPremium returns it.
     */
    private var vpnConnected = MangoRepository.getInstance().isConnected
    private var location = ""
    /**
     * Starts at 1 and is replaced only when the shared scene counter's key matches this ad's
     * location.
     */
    private var locationCount = 1
    /**
     * Once show sets this, isLoaded returns false even though the ad is still loaded.
     */
    private val consumed: AtomicBoolean = AtomicBoolean(false)

    /**
     * Makes logClick fire at most once per instance, while dailyCounter still counts every click.
     */
    private val clickReported = AtomicBoolean(false)

    init {
        logi { "loading ${this@AdmobNativeAd} : entered" }

        // Kept for show, which uses it for the interstitial activity and for show analytics.
        adUnitId = adId

        // holds the start time, then the elapsed load time once a callback has run
        var startMil = System.currentTimeMillis()

        // The loader uses the application context, not an activity.
        startLoadAd(AdLoader.Builder(AppApplication.getContext(), adId).apply {
            forUnifiedNativeAd { unifiedNativeAd ->
                logi { "loading ${this@AdmobNativeAd} : loaded" }
                nativeAd = unifiedNativeAd
                copyListeners().forEach {
                    it.onAdLoaded(this@AdmobNativeAd)
                }
                loaded = true
                idle = false

                // Example: if the shared pair is ("us", 3) and location is "US", locationCount and
                // the shared counter both become 4.
                updateLocationCount(AdsRepository.getInstance().sceneAdCache)

                // startMil now holds elapsed milliseconds; 2019 sits in the argument where the
                // failure path passes the error code.
                startMil = System.currentTimeMillis() - startMil
                AnalysisManager.getInstance().logRegion(slot, startMil, 2019, location)
            }

            withAdListener(object : AdListener() {

                override fun onAdImpression() {
                    super.onAdImpression()
                    logi { "loading ${this@AdmobNativeAd} : impression" }
                }

                // Each listener gets the mapped failure followed by a release notice, and then any
                // stored ad is destroyed.
                override fun onAdFailedToLoad(errorCode: Int) {
                    logi { "loading ${this@AdmobNativeAd} : onAdFailedToLoad $errorCode" }
                    failed = true
                    idle = false
                    copyListeners().forEach {
                        it.onAdFailed(Ad.AdTypeMapper.fromErrorCode(errorCode))
                        it.onAdReleased(this@AdmobNativeAd)
                    }
                    nativeAd?.destroy()
                    nativeAd = null
                    startMil = System.currentTimeMillis() - startMil
                    AnalysisManager.getInstance().logRegion(slot, startMil, errorCode, location)
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    MemoryDataProvider.dailyCounter++
                    logi { "loading ${this@AdmobNativeAd} : clicked" }
                    if (clickReported.compareAndSet(false, true)) {
                        AdAnalytics.logClick(adId)
                    }
                }

                override fun onAdLeftApplication() {
                    super.onAdLeftApplication()
                    AdAnalytics.logLeftApplication(layoutType, slot)
                    logi { "loading ${this@AdmobNativeAd} : left" }
                    // Marks the app as left only when the ad was shown through the full-screen
                    // activity.
                    if (interstitialShown) {
                        AppApplication.markAdLeftApp()
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                }
            })

            withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setMediaAspectRatio(2)
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                    .build()
            )
        }.build())
    }

    /**
     * Listeners hear onDismiss and onAdReleased before the native ad is destroyed; DetachListener
     * also calls this when a bound view detaches.
     */
    override fun destroy() {
        super.destroy()
        logi { "destroy ${this@AdmobNativeAd}" }
        copyListeners().forEach {
            it.onDismiss()
            it.onAdReleased(this@AdmobNativeAd)
        }
        nativeAd?.destroy()
        nativeAd = null
    }

    /**
     * Callbacks iterate over a copy, so a listener may add or remove listeners during notification
     * without breaking the loop.
     */
    private fun copyListeners(): List<Ad.AdListener2> {
        return listeners.toList()
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is notified at most once per
     * event.
     */
    override fun addListener(listener: Ad.AdListener2?) {
        if (listener == null) return
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeListener(listener: Ad.AdListener2?) {
        if (listener == null) return
        listeners.remove(listener)
    }

    override fun getLocation(): String = location

    override fun getLocationCount(): Int = locationCount

    override fun isPremium(): Boolean = vpnConnected

    override fun getAd(): Any? = nativeAd

    override fun setupCallbacks() {
        super.setupCallbacks()
    }

    override fun getSlot(): Int = slot

    override fun getType(): Int = 0

    override fun isShowing(): Boolean = interstitialShown

    fun isIdle(): Boolean = idle

    fun isConsumed(): Boolean {
        return consumed.get()
    }

    override fun isLoaded() = loaded && !(consumed.get() ?: false)

    /**
     * A null container selects the full-screen path; otherwise the ad renders into the container,
     * and only if it has loaded.
     */
    override fun show(decoratedContentView: ViewGroup?, theme: Int, activity: Activity?, listener: Ad.RewardListener?, inflateSync: Boolean, isTop: Boolean) {
        layoutType = theme
        // The ad is cached under a formatted random UUID key, and that key is passed to the
        // activity.
        if (decoratedContentView == null) {
            val id1 = UUID.randomUUID().toString()
            val id = ObjectFormatter.formatKey(id1)
            AdCache.putAd(id, this)
            NativeInterstitialActivity.start(adUnitId, id, theme)

            consumed.getAndSet(true)
            interstitialShown = true

            return
        } else {
            // A local copy lets the compiler smart-cast the mutable property to non-null.
            val nativeAd = nativeAd
            if (nativeAd != null) {
                // The layout is chosen by theme and by whether the ad has video. Inflation does
                // not attach to the container, and the ad_view child is cast to
                // UnifiedNativeAdView.
                if (inflateSync) {
                    val adView = LayoutInflater.from(decoratedContentView.context)
                        .inflate(AdViewRenderer.getLayoutId(theme, 0, nativeAd.videoController.hasVideoContent()), decoratedContentView, false)
                        .findViewById<View>(R.id.ad_view) as UnifiedNativeAdView
                    AdViewRenderer.bindNativeAd(theme, decoratedContentView, adView, nativeAd, isTop, detachListener)
                } else {
                    // Binding is deferred to NativeViewBinder once background inflation finishes.
                    AsyncLayoutInflater(decoratedContentView.context).inflate(
                        AdViewRenderer.getLayoutId(theme, 0, nativeAd.videoController.hasVideoContent()),
                        decoratedContentView,
                        NativeViewBinder(nativeAd, this@AdmobNativeAd, inflateSync, decoratedContentView, theme, isTop)
                    )
                }

                // onShown and logShow fire as soon as inflation is set up, which on the async path
                // is before the view is bound.
                copyListeners().forEach {
                    it.onShown(this@AdmobNativeAd)
                }

                AdAnalytics.logShow(adUnitId)
            }
        }

        // This runs even when nativeAd is null, so a show before load marks the ad consumed
        // without notifying anyone.
        consumed.getAndSet(true)
    }

    /**
     * When the VPN is connected and the cached city server has an abbreviation, that abbreviation
     * is upper-cased and returned; otherwise LocationStore's country code is used.
     */
    private fun resolveLocation(): String {
        if (vpnConnected) {
            val serverInfo = MemoryDataProvider.getCachedCityServers()
            if (serverInfo != null) {
                serverInfo.abbreviation?.apply {
                    return toUpperCase(Locale.ENGLISH)
                }
            }
        }
        return LocationStore.countryCode
    }

    /**
     * Only the key is upper-cased before the comparison, so location is expected to already be
     * upper case.
     */
    fun updateLocationCount(currentLocationCount: Pair<String, AtomicInteger>) {
        val loc = currentLocationCount.first.toUpperCase(Locale.ENGLISH)
        if (loc == location) {
            locationCount = currentLocationCount.second.incrementAndGet()
        }
    }

    private fun startLoadAd(loader: AdLoader?) {
        vpnConnected = MangoRepository.getInstance().isConnected
        location = resolveLocation()

        // nextLong(100) yields 0 to 99, so the load starts 50 to 149 ms after construction.
        GlobalScope.launch(Dispatchers.Main) {
            //ads loading frequency..
            delay(50 + Random.nextLong(100))

            safeLoadAds(loader)
        }
    }

    /**
     * A null loader returns silently. If the retry also throws, listeners get onDismiss and
     * onAdReleased but not onAdFailed.
     */
    private suspend fun safeLoadAds(loader: AdLoader?) {
        loader ?: return
        try {
            loader.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            // retry once after a pause
            delay(3000)
            try {
                loader.loadAd(AdRequest.Builder().build())
            } catch (e: Exception) {
                copyListeners().forEach {
                    it.onDismiss()
                    it.onAdReleased(this@AdmobNativeAd)
                }
            }
        }
    }

    private class DetachListener(private var owner: AdmobNativeAd) : View.OnAttachStateChangeListener {

        override fun onViewAttachedToWindow(v: View?) {
        }

        /**
         * The owner is destroyed, then this listener is unregistered, so a given view triggers
         * destroy only once.
         */
        override fun onViewDetachedFromWindow(v: View?) {
            owner.destroy()
            v?.removeOnAttachStateChangeListener(this)
        }

    }

    /**
     * Receives the async inflation result and binds it using the theme, container and position
     * captured at show time.
     */
    class NativeViewBinder(
        private val ad: UnifiedNativeAd,
        private val owner: AdmobNativeAd,
        inflateSync: Boolean,
        private val group: ViewGroup,
        private val layoutType: Int,
        private val isTop: Boolean
    ) : AsyncLayoutInflater.OnInflateFinishedListener {

        /**
         * Binds into the container captured at construction, not the parent argument, and passes
         * the owner's DetachListener along.
         */
        override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
            val adView = view.findViewById<View>(R.id.ad_view) as UnifiedNativeAdView
            AdViewRenderer.bindNativeAd(layoutType, group, adView, ad, isTop, owner.detachListener)
        }

    }
}
