/*
 * Wraps one interstitial ad unit behind the Ad interface. Construction installs an event listener
 * and schedules the first load on the main thread after a random delay of 50 to 149 ms. The SDK's
 * load, failure, click and close events are passed on to registered AdListener2 instances and to
 * analytics, and they set the loaded, failed and showing flags that isLoaded and shouldReload
 * report. Callers add listeners, wait for onLoaded, then call show. Closing, load failure, a
 * second load exception and destroy each notify and detach every listener, so each registration
 * serves one ad cycle.
 */
package app.ads

import android.app.Activity
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.miderex.mangovpn.AppApplication
import app.analysis.AdAnalytics
import app.analysis.AnalysisRepository
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.network.LocationStore
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AdmobInterstitial(@get:JvmName("slotValue") val slot: Int, val adId: String) : Ad {
    /**
     * Holds the layoutResId passed to show and is reported when the user leaves the app through
     * the ad; it stays -1 until show runs.
     */
    private var showPosition: Int = -1
    /**
     * Set to true after ad.show() is called and back to false in onAdClosed.
     */
    private var showing = AtomicBoolean(false)
    private var loadFailed = false
    private var loaded = false
    /**
     * Starts true and turns false on the first load result, success or failure, so shouldReload is
     * true only while no load has finished.
     */
    private var reloadEnabled: Boolean = true
    val ad: InterstitialAd
    private var location: String = ""
    private var locationCount: Int = 1
    /**
     * This value is replaced in startLoadAd before the load is scheduled.
     */
    private var isPremium: Boolean = MangoRepository.getInstance().isConnected()
    private val listeners: MutableList<AdListener2> = mutableListOf()
    /**
     * Click analytics fire at most once per instance, while adClickCount still counts every click.
     */
    private val clickReported = AtomicBoolean(false)

    init {
        AdsRepository.trace()
        ad = InterstitialAd(AppApplication.appContext)
        ad.adUnitId = adId
        ad.adListener = object : AdListener() {
            // Holds this listener's creation time until a load result arrives, then is replaced by
            // the elapsed milliseconds passed to logRegion.
            var start = System.currentTimeMillis()
            override fun onAdClicked() {
                super.onAdClicked()
                MemoryDataProvider.adClickCount++
                AdsRepository.trace()
                if (clickReported.compareAndSet(false, true)) {
                    AdAnalytics.tracker.logClick(adId)
                }
            }

            override fun onAdClosed() {
                super.onAdClosed()
                AdsRepository.trace()
                // Iterates over the copy from getListeners, so removing each listener inside the
                // loop does not disturb the iteration.
                getListeners().forEach { l ->
                    l.onDismiss()
                    l.onClosed(this@AdmobInterstitial)
                    removeListener(l)
                }
                showing.getAndSet(false)
            }

            override fun onAdFailedToLoad(i: Int) {
                super.onAdFailedToLoad(i)
                AdsRepository.trace()
                loadFailed = true
                reloadEnabled = false
                getListeners().forEach { l ->
                    l.onFailed(Ad.AdTypeMapper.fromCode(i))
                    l.onClosed(this@AdmobInterstitial)
                    removeListener(l)
                }
                start = System.currentTimeMillis() - start
                AnalysisRepository.instance.logRegion(slot, start, i, location)
            }

            override fun onAdImpression() {
                super.onAdImpression()
                AdsRepository.trace()
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
                AdAnalytics.tracker.logLeave(showPosition, slot)
                AppApplication.onLeaveAd()
                AdsRepository.trace()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                AdsRepository.trace()
                getListeners().forEach { l ->
                    l.onLoaded(this@AdmobInterstitial)
                }
                updateLocationCount(AdsRepository.instance().updateAdLocationCount())
                reloadEnabled = false
                loaded = true
                start = System.currentTimeMillis() - start
                AnalysisRepository.instance.logRegion(slot, start, 2019, location)
            }
        }
        startLoadAd()
    }

    fun updateLocationCount(currentLocationCount: Pair<String, AtomicInteger>) {
        // Upper-cases the incoming key before comparing, so ("us", counter at 3) with location
        // "US" sets locationCount to 4; if the keys differ, the shared counter is left unchanged.
        if (currentLocationCount.first.toUpperCase(Locale.ENGLISH) == location) {
            locationCount = currentLocationCount.second.incrementAndGet()
        }
    }

    private fun startLoadAd() {
        isPremium = MangoRepository.getInstance().isConnected()
        location = resolveLocation()
        GlobalScope.launch(Dispatchers.Main) {
            // Stagger the load by a short random delay
            val delayTime = 50L + Random.nextLong(100L)
            delay(delayTime)
            safeLoadAds()
        }
    }

    override fun addListener(listener: AdListener2?) {
        if (listener == null) return
        // Duplicates are ignored, so each listener gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun destroy() {
        getListeners().forEach { l ->
            l.onDismiss()
            l.onClosed(this@AdmobInterstitial)
            removeListener(l)
        }
    }

    override fun getType(): Int {
        return 0
    }

    override fun getSlot(): Int {
        return slot
    }

    override fun removeListener(listener: AdListener2?) {
        if (listener == null) return
        listeners.remove(listener)
    }

    /**
     * Of the parameters, only layoutResId is used. onShown fires right after ad.show() is called
     * on the main thread, not after the SDK confirms that the ad appeared.
     */
    override fun show(adRoot: ViewGroup?, layoutResId: Int, activity: Activity?, interruptReward: RewardListener?, locked: Boolean, showFullScreen: Boolean) {
        showPosition = layoutResId
        AdAnalytics.tracker.logAdUnit(ad.adUnitId)
        GlobalScope.launch(Dispatchers.Main) {
            ad.show()
            showing.getAndSet(true)
            getListeners().forEach { l ->
                l.onShown(this@AdmobInterstitial)
            }
        }
    }

    override fun isShowing() = showing.get()

    override fun getAd(): Any? = ad

    override fun getLocation() = location

    override fun getLocationCount() = locationCount

    override fun isPremium() = isPremium

    /**
     * While the ad is on screen, it reports false even though it has loaded.
     */
    override fun isLoaded() = loaded && !showing.get()


    override fun shouldReload(): Boolean {
        return reloadEnabled
    }

    /**
     * Returns a snapshot so callbacks can remove listeners during iteration.
     */
    private fun getListeners(): List<AdListener2> {
        return listeners.toList()
    }

    // Retries once after 3 seconds; on a second failure all listeners are dismissed
    private suspend fun safeLoadAds() {
        try {
            ad.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            AdsRepository.trace()
            // Only exceptions thrown directly by loadAd lead to this retry; load failures reported
            // by the SDK arrive through onAdFailedToLoad instead.
            delay(3000L)
            try {
                ad.loadAd(AdRequest.Builder().build())
            } catch (e1: Exception) {
                AdsRepository.trace()
                getListeners().forEach { l1 ->
                    l1.onDismiss()
                    l1.onClosed(this@AdmobInterstitial)
                    removeListener(l1)
                }
            }
        }
    }

    /**
     * Premium users are tagged with the cached city server's abbreviation in upper case. If there
     * is no cached server or abbreviation, they fall back to the country code. Other users always
     * use the country code.
     */
    private fun resolveLocation(): String {
        return if (isPremium) {
            MemoryDataProvider.cachedCityServers?.abbreviation?.toUpperCase(Locale.ENGLISH) ?: LocationStore.countryCode
        } else {
            LocationStore.countryCode
        }
    }
}
