/*
 * Wraps one full-screen video ad from TTAdSdk as an Ad, and starts loading it as soon as it is
 * constructed. If the SDK is not yet initialised, a background coroutine polls for initialisation
 * first. The state counter moves from loading to loaded when the video is cached, or to failed on
 * an error, a timeout or the fail limit; listeners hear each outcome and are removed after
 * failure. show plays the stored ad once on the main thread and drops it. The close callback then
 * notifies and removes the listeners and clears the showing flag.
 */
package app.ads.pangle

import android.app.Activity
import android.view.ViewGroup
import app.ads.Ad
import app.analysis.AdAnalytics
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.network.LocationStore
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.miderex.mangovpn.AppApplication
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PangleInterstitial(private val adType: Int, private val placeId: String) : Ad {
    /**
     * Set when show runs and cleared in onAdClose; isShowing reads it.
     */
    private val shown = AtomicBoolean(false)
    // 0 idle, 1 loading, 2 loaded, -1 failed
    private val state = AtomicInteger(0)
    /**
     * Fixed at construction by resolveLocation; later changes in connection do not update it.
     */
    private var location: String = ""
    private var fullScreenAd: TTFullScreenVideoAd? = null
    private var connected = false
    /**
     * Listeners are removed after a failure or close but kept after onAdLoaded, so one added
     * before loading still hears onShown and the close.
     */
    private val listeners = arrayListOf<Ad.AdListener2>()
    /**
     * Makes logClick run at most once per instance, however many times the bar is clicked.
     */
    private val barClicked = AtomicBoolean(false)

    init {
        // Read before resolveLocation, which needs it to choose the server abbreviation over the
        // country.
        connected = MangoRepository.getInstance().isConnected
        // Marked loading before any request starts, so isLoading is true from construction until a
        // result arrives.
        state.set(1)
        location = resolveLocation()
        connected = MangoRepository.getInstance().isConnected
        if (TTAdSdk.isInitSuccess()) {
            loadAd()
        } else {
            // When the fail limit is already reached, nothing is initialised or requested and the
            // ad fails at once; no listener can have been added yet inside the constructor.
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
                        // Reaching the fail limit mid-wait marks failure but, unlike the timeout
                        // branch below, calls no listener.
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
                            // Iterates a copy because removeListener changes the list inside the
                            // loop; iterating listeners directly would throw
                            // ConcurrentModificationException.
                            copyListeners().forEach {
                                it.onLoadFailed(-1)
                                it.onAdFinished(this@PangleInterstitial)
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
     * When connected and a cached city server has an abbreviation, that abbreviation is
     * upper-cased with a fixed locale (e.g. "us" becomes "US"); otherwise LocationStore.country is
     * returned.
     */
    fun resolveLocation(): String {
        if (connected)
            MemoryDataProvider.cachedCityServers?.abbreviation?.let {
                return it.toUpperCase(Locale.ENGLISH)
            }
        return LocationStore.country
    }

    override fun getAd(): Any? {
        return fullScreenAd
    }

    override fun isPremium(): Boolean {
        return connected
    }

    override fun isReady(): Boolean {
        return super.isReady()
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

    override fun load() {
        super.load()
    }

    override fun show(
        group: ViewGroup?,
        scene: Int,
        activity: Activity?,
        onReward: Ad.RewardListener?,
        fromShow: Boolean,
        opt: Boolean
    ) {
        // Logged synchronously before the coroutine runs, so the show is counted even when no ad
        // is stored.
        AdAnalytics.logShow(placeId)
        // Playback and onShown are posted to the main thread; the given activity, possibly null,
        // is passed straight to showFullScreenVideoAd.
        GlobalScope.launch(Dispatchers.Main) {
            val ad = this@PangleInterstitial
            ad.shown.getAndSet(true)
            copyListeners().forEach { it.onShown(this@PangleInterstitial) }
            // If no ad has been stored yet, or it was already shown, nothing plays here, although
            // onShown has already fired.
            fullScreenAd?.showFullScreenVideoAd(activity)
            // Cleared after one play so the same video is never shown twice; getAd returns null
            // from then on.
            fullScreenAd = null
        }
    }

    override fun destroy() {
        super.destroy()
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
     * Creates a new TTAdNative on each call and requests the video for placeId; results arrive
     * only through the listener below.
     */
    fun loadAd() {
        TTAdSdk.getAdManager().createAdNative(AppApplication.getInstance())
            .loadFullScreenVideoAd(
                AdSlot.Builder()
                    .setCodeId(placeId)
                    .build(),
                object : TTAdNative.FullScreenVideoAdListener {
                    override fun onError(code: Int, message: String?) {
                        // Listeners hear of the failure at once, but state stays loading for 2 s
                        // before becoming -1, so isLoading remains true during that window.
                        GlobalScope.launch {
                            delay(2000)
                            state.set(-1)
                        }
                        copyListeners().forEach {
                            it.onLoadFailed(code)
                            it.onAdFinished(this@PangleInterstitial)
                            it.onDismiss()
                            removeListener(it)
                        }
                    }

                    // The ad is stored here, but state only becomes loaded in
                    // onFullScreenVideoCached; a null ad is ignored and leaves the state at
                    // loading.
                    override fun onFullScreenVideoAdLoad(videoAd: TTFullScreenVideoAd?) {
                        if (videoAd != null) {
                            videoAd.setFullScreenVideoAdInteractionListener(object :
                                TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                                override fun onAdShow() {
                                }

                                override fun onAdVideoBarClick() {
                                    if (barClicked.compareAndSet(false, true)) {
                                        AdAnalytics.logClick(getPlaceId())
                                    }
                                    // Incremented on every click, unlike the once-only logged
                                    // click.
                                    MemoryDataProvider.sessionCounter++
                                }

                                // Listeners are notified and removed before the showing flag is
                                // reset and the ad reference dropped.
                                override fun onAdClose() {
                                    copyListeners().forEach {
                                        it.onDismiss()
                                        it.onAdFinished(this@PangleInterstitial)
                                        removeListener(it)
                                    }
                                    shown.getAndSet(false)
                                    fullScreenAd = null
                                }

                                override fun onVideoComplete() {
                                }

                                override fun onSkippedVideo() {
                                }
                            })
                            this@PangleInterstitial.fullScreenAd = videoAd
                        }
                    }

                    override fun onFullScreenVideoCached() {
                        // Only here does the ad count as loaded, so isLoaded waits for the video
                        // to be cached, not merely delivered.
                        state.set(2)
                        // map is used only for its side effect; listeners are not removed, so they
                        // stay for show and close.
                        copyListeners().map { it.onAdLoaded(this@PangleInterstitial) }
                    }
                }
            )
    }

}
