/*
 * Wraps a single native feed ad from TTAdSdk as an Ad and starts loading it at construction. It
 * requests the ad directly, or first polls in a coroutine until the SDK is initialised. A
 * non-empty result marks the ad loaded and notifies listeners, while errors, an empty list or the
 * fail limit mark it failed. show works in one of two ways. With no container, it parks this
 * instance in AdCache under a random key for NativeInterstitialActivity; with a container, it
 * inflates a layout and binds the feed ad into it. Detaching the bound view calls destroy, which
 * notifies listeners and drops the feed list.
 */
package app.ads.pangle

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ads.Ad
import app.ads.AdsRepository
import app.ads2.AdCache
import app.ads2.AdViewRenderer
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.network.LocationStore
import app.util.ObjectFormatter
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.ads.ui.NativeInterstitialActivity
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PangleNativeAd(private val adType: Int, private val placeId: String) : Ad {
    private val shown = AtomicBoolean(false)
    // 0 idle, 1 loading, 2 loaded, -1 failed
    private val state = AtomicInteger(0)
    private var location: String = ""
    /**
     * Holds the list the SDK returned; only index 0 is read, and destroy sets it back to null.
     */
    private var feedAds: List<TTFeedAd>? = null
    private var connected = false
    private val listeners = arrayListOf<Ad.AdListener2>()

    init {
        // Read before resolveLocation, which uses it to choose between the server abbreviation and
        // the country.
        connected = MangoRepository.getInstance().isConnected
        state.set(1)
        location = resolveLocation()
        connected = MangoRepository.getInstance().isConnected
        if (TTAdSdk.isInitSuccess()) {
            loadAd()
        } else {
            // With the fail limit already reached, nothing is initialised or requested and the ad
            // fails at once, before any listener could be added.
            if (PangleRepository.getInstance().isFailLimitReached()) {
                state.set(-1)
            } else {
                PangleRepository.getInstance().initSdk()
                // wait for the SDK, checking once a second up to 20 times
                GlobalScope.launch {
                    delay(1000)
                    var remainCount = 19
                    while (true) {
                        if (TTAdSdk.isInitSuccess()) {
                            loadAd()
                            break
                        }
                        if (PangleRepository.getInstance().isFailLimitReached()) {
                            state.set(-1)
                            break
                        }
                        PangleRepository.getInstance().initSdk()
                        if (remainCount > 0) {
                            remainCount--
                            delay(1000)
                        } else {
                            state.set(-1)
                            // A copy is iterated because removeListener mutates listeners during
                            // the loop.
                            copyListeners().forEach {
                                it.onLoadFailed(-1)
                                it.onAdFinished(this@PangleNativeAd)
                                it.onDismiss()
                                removeListener(it)
                            }
                            break
                        }
                    }
                }
            }
        }
    }

    fun getPlaceId(): String {
        return placeId
    }

    override fun getSlot(): Int {
        return adType
    }

    override fun getProvider(): Int {
        return 3
    }

    override fun getType(): Int {
        return 3
    }

    override fun getLocation(): String {
        return location
    }

    /**
     * A connected session with a cached abbreviation such as "de" yields "DE"; otherwise, or when
     * no abbreviation is cached, LocationStore.country is used.
     */
    fun resolveLocation(): String {
        if (connected) {
            MemoryDataProvider.cachedCityServers?.abbreviation?.let {
                return it.toUpperCase(Locale.ENGLISH)
            }
        }
        return LocationStore.country
    }

    /**
     * Null before a successful load and again after destroy clears feedAds.
     */
    override fun getAd(): Any? {
        // Only one ad is requested, so only the first item is used.
        return feedAds?.get(0)
    }

    override fun isPremium(): Boolean {
        return connected
    }

    override fun isReady(): Boolean {
        return adReady
    }

    override fun isLoading(): Boolean {
        return state.get() == 1
    }

    override fun isLoaded(): Boolean {
        return state.get() == 2
    }

    override fun isShowing(): Boolean {
        return shown.get()
    }

    fun copyListeners(): List<Ad.AdListener2> {
        return listeners.toList()
    }

    /**
     * Becomes true only on the container-less path of show; the container path never sets it, and
     * isReady returns it.
     */
    private var adReady = false

    override fun show(
        group: ViewGroup?,
        scene: Int,
        activity: Activity?,
        onReward: Ad.RewardListener?,
        fromShow: Boolean,
        opt: Boolean
    ) {
        // The activity receives only the key and scene, plus placeId, so this instance must be in
        // AdCache before the activity starts.
        if (group == null) {
            val uuid = UUID.randomUUID().toString()
            val key = ObjectFormatter.formatKey(uuid)
            AdCache.putAd(key, this)
            NativeInterstitialActivity.start(placeId, key, scene)
            // On this path, unlike the container path, no listener's onShown is called.
            shown.getAndSet(true)
            adReady = true
            return
        }
        // With a container but no loaded ad, nothing is inflated or notified, yet shown still
        // becomes true below.
        var ad = getAd()
        if (ad != null) {
            ad = ad as TTFeedAd
            val inflater = LayoutInflater.from(group.context)
            // Inflated with attachToRoot false, then narrowed to its ad_view child; that child and
            // the container are what bindFeedAd receives.
            var view = inflater.inflate(AdViewRenderer.resolveLaunchLayout(scene, 3, true), group, false)
            view = view.findViewById<ViewGroup>(R.id.ad_view)
            // attachListener is passed so the ad is destroyed once its view leaves the window.
            AdViewRenderer.bindFeedAd(placeId, scene, group, view, ad, opt, attachListener)
            copyListeners().forEach { it.onShown(this@PangleNativeAd) }
        }
        shown.getAndSet(true)
    }

    /**
     * Listeners receive onDismiss and onAdFinished but, unlike on the failure paths, are not
     * removed; clearing feedAds makes getAd return null afterwards.
     */
    override fun destroy() {
        super.destroy()
        AdsRepository.onNativeDestroyed()
        copyListeners().forEach {
            it.onDismiss()
            it.onAdFinished(this)
        }
        feedAds = null
    }

    /**
     * Runs destroy on the first detach, then unregisters itself so that a later reattach and
     * detach cannot call it again.
     */
    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewDetachedFromWindow(v: View?) {
            destroy()
            v?.removeOnAttachStateChangeListener(this)
        }

        override fun onViewAttachedToWindow(v: View?) {
        }
    }

    override fun addListener(listener: Ad.AdListener2?) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeListener(listener: Ad.AdListener2?) {
        if (listener != null) {
            listeners.remove(listener)
        }
    }

    /**
     * setAdCount(1) asks for exactly one feed ad, which is why getAd reads only index 0; a new
     * TTAdNative is created on each call.
     */
    fun loadAd() {
        TTAdSdk.getAdManager()
            .createAdNative(AppApplication.getInstance())
            .loadFeedAd(
                AdSlot.Builder()
                    .setCodeId(placeId)
                    .setAdCount(1)
                    .build(),
                object : TTAdNative.FeedAdListener {
                    override fun onError(code: Int, message: String?) {
                        // Listeners learn of the failure immediately, but isLoading stays true for
                        // 2 s until state becomes -1.
                        GlobalScope.launch {
                            delay(2000)
                            state.set(-1)
                        }
                        copyListeners().forEach {
                            it.onLoadFailed(code)
                            it.onAdFinished(this@PangleNativeAd)
                            it.onDismiss()
                            removeListener(it)
                        }
                    }

                    override fun onFeedAdLoad(ads: List<TTFeedAd>?) {
                        // A null or empty list is no ad: it fails like onError instead of being
                        // marked loaded.
                        if (ads.isNullOrEmpty()) {
                            onError(3, "empty feed list")
                            return
                        }
                        // State and feedAds are both set before any onAdLoaded, so a listener can
                        // already read isLoaded and getAd there.
                        state.set(2)
                        this@PangleNativeAd.feedAds = ads
                        // Listeners are kept after loading, so they still receive the callbacks
                        // from show and destroy.
                        copyListeners().map { it.onAdLoaded(this@PangleNativeAd) }
                    }
                }
            )
    }
}
