/*
 * Wraps one Pangle full-screen video as an Ad. Constructing it starts a load at once, or first
 * waits for the SDK to start. show then plays the loaded video in an activity. state moves from 1
 * (loading) to 2 when the video is cached, or to -1 on any failure. isLoaded needs state 2 and an
 * ad that has not been shown. Listeners added with addListener hear load, show and finish events,
 * and each one is removed after its last callback. One instance shows at most once.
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
import com.google.android.gms.ads.rewarded.RewardItem
import com.miderex.mangovpn.AppApplication
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pangle rewarded video (type 65), built like PangleInterstitial: it starts loading when
 * constructed, and the reward goes to the show's RewardListener only when the video has played
 * to its end.
 */
class PangleRewardedAd(private val adType: Int, private val placeId: String) : Ad {
    /**
     * Set only by show and never cleared, so isLoaded stays false after a show.
     */
    private val shown = AtomicBoolean(false)
    // 0 idle, 1 loading, 2 loaded, -1 failed
    private val state = AtomicInteger(0)
    private var location: String = ""
    private var videoAd: TTFullScreenVideoAd? = null
    /**
     * Read once at construction. It decides both the location and isPremium for the whole life of
     * this ad.
     */
    private var connected = false
    private val listeners = arrayListOf<Ad.AdListener2>()
    /**
     * Lets one instance log at most one click, while sessionCounter still grows on every click.
     */
    private val barClicked = AtomicBoolean(false)

    init {
        connected = MangoRepository.getInstance().isConnected
        // Marked loading before any branch runs, so isLoading is true while the SDK is still
        // starting.
        state.set(1)
        location = resolveLocation()
        if (TTAdSdk.isInitSuccess()) {
            loadAd()
        } else {
            // When PangleRepository has reached its fail limit, the ad fails at once without
            // another SDK start.
            if (PangleRepository.getInstance().isFailLimitReached()) {
                state.set(-1)
            } else {
                PangleRepository.getInstance().initSdk()
                // wait for the SDK, checking once a second up to 20 times
                GlobalScope.launch {
                    // remainCount-- > 0 tests 20, 19, and so on down to 1, so the body runs 20
                    // times. With a one-second wait each time, the wait lasts at most about 20
                    // seconds.
                    var remainCount = 20
                    while (remainCount-- > 0) {
                        delay(1000)
                        if (TTAdSdk.isInitSuccess()) {
                            loadAd()
                            return@launch
                        }
                        if (PangleRepository.getInstance().isFailLimitReached()) {
                            state.set(-1)
                            return@launch
                        }
                        // Each check that finds the SDK still not started asks for another start
                        // before the next wait.
                        PangleRepository.getInstance().initSdk()
                    }
                    // Reached only after 20 checks in which the SDK never started and the fail
                    // limit was never reached.
                    state.set(-1)
                    // Each listener hears onLoadFailed, onAdFinished and onDismiss in that order,
                    // and is then removed.
                    copyListeners().forEach {
                        it.onLoadFailed(-1)
                        it.onAdFinished(this@PangleRewardedAd)
                        it.onDismiss()
                        removeListener(it)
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

    override fun getType(): Int {
        return 3
    }

    override fun getLocation(): String {
        return location
    }

    /**
     * When connected and a city is cached, returns the city's abbreviation upper-cased with
     * English rules, so "us" gives "US" whatever the device locale. Otherwise it returns
     * LocationStore.country.
     */
    fun resolveLocation(): String {
        if (connected)
            MemoryDataProvider.cachedCityServers?.abbreviation?.let {
                return it.toUpperCase(Locale.ENGLISH)
            }
        return LocationStore.country
    }

    override fun getAd(): Any? {
        return videoAd
    }

    override fun isPremium(): Boolean {
        return connected
    }

    override fun isLoading(): Boolean {
        return state.get() == 1
    }

    override fun isLoaded(): Boolean {
        // Stays false after a show even though state remains 2.
        return state.get() == 2 && !shown.get()
    }

    override fun isShowing(): Boolean {
        return shown.get()
    }

    /**
     * Callbacks loop over this snapshot, so they can call removeListener during the loop without a
     * ConcurrentModificationException from the ArrayList.
     */
    fun copyListeners(): List<Ad.AdListener2> {
        return listeners.toList()
    }

    override fun show(
        group: ViewGroup?,
        scene: Int,
        activity: Activity?,
        onReward: Ad.RewardListener?,
        fromShow: Boolean,
        opt: Boolean
    ) {
        val ad = videoAd
        // A missing activity, reward listener or loaded video fails the show with code 2. With no
        // RewardListener, nothing is told at all.
        if (activity == null || onReward == null || ad == null) {
            onReward?.onAdFailedToShow(2)
            return
        }
        // Created per show, so a repeated onVideoComplete grants the reward only once.
        val earned = AtomicBoolean(false)
        // The interaction listener is set before the video is shown, so onAdShow and every later
        // event reach it.
        ad.setFullScreenVideoAdInteractionListener(object :
            TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
            override fun onAdShow() {
                AdAnalytics.logShow(placeId)
                onReward.onAdOpened()
            }

            override fun onAdVideoBarClick() {
                if (barClicked.compareAndSet(false, true)) {
                    AdAnalytics.logClick(placeId)
                }
                // Counted on every click, unlike the click log above.
                MemoryDataProvider.sessionCounter++
            }

            // The RewardListener hears onAdClosed first. Each listener then hears onDismiss before
            // onAdFinished, the reverse of the failure order, and is removed.
            override fun onAdClose() {
                onReward.onAdClosed()
                copyListeners().forEach {
                    it.onDismiss()
                    it.onAdFinished(this@PangleRewardedAd)
                    removeListener(it)
                }
            }

            // Played to its end: this is the reward.
            override fun onVideoComplete() {
                if (earned.compareAndSet(false, true)) {
                    onReward.onUserEarnedReward(RewardItem("reward", 1))
                }
            }

            override fun onSkippedVideo() {
            }
        })
        // Runs on the main thread. shown is set and listeners hear onShown before the video
        // starts.
        GlobalScope.launch(Dispatchers.Main) {
            shown.getAndSet(true)
            copyListeners().forEach { it.onShown(this@PangleRewardedAd) }
            ad.showFullScreenVideoAd(activity)
            // Cleared after the show call, so getAd returns null and a second show fails with code
            // 2.
            videoAd = null
        }
    }

    override fun addListener(listener: Ad.AdListener2?) {
        // Duplicates are ignored, so a listener hears each event only once.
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
     * Called from init or from the waiting coroutine, and only once the SDK reports it has
     * started. The slot carries nothing but placeId.
     */
    fun loadAd() {
        TTAdSdk.getAdManager().createAdNative(AppApplication.getInstance())
            .loadFullScreenVideoAd(
                AdSlot.Builder()
                    .setCodeId(placeId)
                    .build(),
                object : TTAdNative.FullScreenVideoAdListener {
                    override fun onError(code: Int, message: String?) {
                        // A load failure notifies and removes listeners in the same order as the
                        // startup timeout.
                        state.set(-1)
                        copyListeners().forEach {
                            it.onLoadFailed(code)
                            it.onAdFinished(this@PangleRewardedAd)
                            it.onDismiss()
                            removeListener(it)
                        }
                    }

                    // Keeps the ad but leaves state at 1. The ad counts as loaded only once its
                    // video is cached.
                    override fun onFullScreenVideoAdLoad(videoAd: TTFullScreenVideoAd?) {
                        this@PangleRewardedAd.videoAd = videoAd
                    }

                    override fun onFullScreenVideoCached() {
                        // Listeners are told the ad loaded but are kept, since they still need the
                        // show and finish events.
                        state.set(2)
                        copyListeners().forEach { it.onAdLoaded(this@PangleRewardedAd) }
                    }
                }
            )
    }
}
