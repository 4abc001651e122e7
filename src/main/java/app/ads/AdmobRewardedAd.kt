/*
 * Wraps a Google Mobile Ads rewarded ad for one slot and ad unit, and starts loading it as soon as
 * the object is built. The constructor registers a network observer and calls loadAd. loadAd
 * creates a fresh RewardedAd, records the VPN state and location code, and starts the request with
 * a LoadCallback after a short random delay. The callback either marks the ad loaded and notifies
 * listeners, or uses the error code to decide whether to reload, to wait on a one-slot channel for
 * a network change or a load() call, or to give up. show presents the ad, forwards its events to a
 * RewardListener, and detaches listeners when the ad closes or fails to show.
 */
package app.ads

import android.app.Activity
import android.net.Network
import android.net.NetworkCapabilities
import android.view.ViewGroup
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.miderex.mangovpn.AppApplication
import app.analysis.AdAnalytics
import app.analysis.AnalysisRepository
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.net.NetworkRepository
import app.network.LocationStore
import androidx.lifecycle.Observer
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdmobRewardedAd(
    private val slot: Int,
    private val adUnitId: String
) : Ad {

    /**
     * Set in show and cleared when a load completes. While it is set, isLoaded reports false and
     * isShowing reports true.
     */
    private var loading: AtomicBoolean = AtomicBoolean(false)   //  表示广告已展示过

    /**
     * Captured at construction and refreshed on every loadAd. It picks the location source and is
     * what isPremium returns.
     */
    private var vpnEnabled: Boolean = MangoRepository.getInstance().isConnected

    private val listeners = arrayListOf<AdListener2>()

    /**
     * 当前定位
     */
    private var locationCode: String = ""
    /**
     * Makes sure the daily counter and click analytics fire at most once for this instance, even
     * if the SDK reports several rewards.
     */
    private val rewardGiven = AtomicBoolean(false)

    /**
     * 当前定位缓存个数
     */
    private var locationIndex: Int = 1

    /**
     * Counts retryable failures. An invalid request forces it to 3 and a no-fill adds one.
     * Reloading continues only while it stays below 2.
     */
    private var attempts = 0

    /**
     * 加载异常得，等待网络环境变化通知后，加载
     */
    private val signal = Channel<Boolean>(1)

    /**
     * Counts network and internal errors since the last reset. Once it exceeds 5, the failure
     * handler suspends on the channel until it is signalled again.
     */
    private var waitCount = 0       //  尝试加载的次数

    /**
     *  广告加载状态
     *   -1 失败
     *   0  初始化
     *   1  加载中
     *   2  加载完成
     */
    private var state = 0

    /**
     * Holds the start timestamp while a load runs. When the load finishes, it is overwritten with
     * the elapsed milliseconds just before being logged.
     */
    private var loadStartTime = System.currentTimeMillis()

    /**
     * A network with Wi-Fi, cellular, VPN or Ethernet transport resets the wait count and wakes a
     * failure handler parked on the channel. A null network, or one with no capabilities, changes
     * nothing.
     */
    private val networkCallback = object : Observer<Network?> {
        override fun onChanged(network: Network?) {
            if (network == null) return
            val manager = AppApplication.connectivityManager()
            val networkInfo =
                manager?.getNetworkCapabilities(network)
            val wifi =
                networkInfo?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
            val mobile =
                networkInfo?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
            val vpn =
                networkInfo?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
            val eth =
                networkInfo?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ?: false
            if (wifi || mobile || vpn || eth) {
                waitCount = 0
                // trySend never suspends, and a send into the full one-slot channel is dropped, so
                // a burst of network events releases at most one waiting receive.
                signal.trySend(true)
            }
        }
    }

    /**
     *  广告是否不可用
     */
    private var failed = false

    private var rewardedAd: RewardedAd

    init {
        // Empties the channel before the first load, so a later receive completes only after a
        // real network event or a load() call.
        signal.poll()
        // observeForever keeps this instance registered until removeObserver runs on close, on
        // show failure or on the final load failure.
        NetworkRepository.getInstance().networkLive.observeForever(networkCallback)
        // The non-null field must be assigned here. The actual request starts later on the main
        // dispatcher.
        rewardedAd = loadAd(slot,adUnitId)
    }

    /**
     * When the VPN is on, uses the cached city server's abbreviation in upper case, for example
     * "us" becomes "US". If there is no cached server, or the VPN is off, it uses the country
     * code.
     */
    private fun resolveLocationCode(): String {
        return if (vpnEnabled) {
            MemoryDataProvider.cachedCityServers?.abbreviation?.toUpperCase(
                Locale.ENGLISH
            ) ?: LocationStore.countryCode
        } else {
            LocationStore.countryCode
        }
    }

    /**
     * 自动按照定位做累加计数，广告按照定位分缓存广告
     */
    fun updateLocationIndex(currentLocationCount: Pair<String, AtomicInteger>) {
        // Only a counter for this ad's location advances the index. For example, ("us", 3) with
        // locationCode "US" sets locationIndex to 4 and bumps the shared counter, while ("DE", 3)
        // is ignored.
        if (currentLocationCount.first.toUpperCase(Locale.ENGLISH) == locationCode) {
            locationIndex = currentLocationCount.second.incrementAndGet()
        }
    }

    override fun canShow(): Boolean {
        return super.canShow()
    }

    override fun getType(): Int {
        return 0
    }

    override fun addListener(listener: AdListener2?) {
        listener ?: return
        if (listeners.contains(listener).not())
            listeners.add(listener)
    }

    override fun getSlot(): Int {
        return slot
    }

    override fun getLocationCount(): Int {
        return locationIndex
    }

    /**
     * Resetting waitCount and sending releases a failure handler suspended in signal.receive(). If
     * none is waiting, the value stays buffered and the next such wait passes at once.
     */
    override fun load() {
        super.load()
        //  通知重试线程，加载广告
        waitCount = 0
        signal.trySend(true)
    }

    override fun destroy() {
        // Iterates over a copy because removeListener changes the list during the loop.
        val all = snapshotListeners()
        all.forEach {
            it.onDismiss()
            it.onDetach(this)
            removeListener(it)
        }
    }

    override fun removeListener(listener: AdListener2?) {
        listener ?: return
        listeners.remove(listener)
    }

    class PlacementCapture(val slot: Int)
    class LoadedCapture
    class FailureCapture(val code:Int)
    class LimitCapture
    class RetryDelayCapture

    override fun show(
        group: ViewGroup?,
        index: Int,
        activity: Activity?,
        listener: RewardListener?,
        showFlag: Boolean,
        secondaryFlag: Boolean
    ) {
        // The SDK's show needs an Activity, and every ad event is reported through the listener.
        if (activity == null || listener == null) {
            throw IllegalStateException("can not use rewarded ad without activity and RewardedAdShowListener")
        }
        // Marks the ad as in use before listeners hear onShown, so isLoaded turns false from this
        // point on.
        loading.compareAndSet(false, true)
        val all = snapshotListeners()
        for (l in all) {
            l.onShown(this)
        }
        rewardedAd.show(activity, object : RewardedAdCallback() {
            override fun onRewardedAdClosed() {
                super.onRewardedAdClosed()
                AdsRepository.logger()
                object {}
                listener.onAdClosed()

                // After closing, this instance stops watching the network and drops every
                // listener.
                NetworkRepository.getInstance().networkLive.removeObserver(networkCallback)

                for (item in snapshotListeners()) {
                    item.onDetach(this@AdmobRewardedAd)
                    removeListener(item)
                }
            }

            override fun onRewardedAdFailedToShow(errorCode: Int) {
                super.onRewardedAdFailedToShow(errorCode)
                listener.onAdFailedToShow(errorCode)
                AdsRepository.logger()
                object {}

                NetworkRepository.getInstance().networkLive.removeObserver(networkCallback)

                for (item in snapshotListeners()) {
                    item.onDetach(this@AdmobRewardedAd)
                    removeListener(item)
                }
            }

            override fun onRewardedAdOpened() {
                super.onRewardedAdOpened()
                listener.onAdOpened()
                AdAnalytics.admobShow(adUnitId)
            }

            override fun onUserEarnedReward(rewardItem: RewardItem) {
                AdsRepository.logger()
                object {}
                listener.onUserEarnedReward(rewardItem)
                // Only the first reward bumps the daily counter by one and logs the click. The
                // listener still receives every reward call.
                if (rewardGiven.compareAndSet(false, true)) {
                    MemoryDataProvider.setDailyCounter(MemoryDataProvider.getDailyCounter() + 1)
                    AdAnalytics.admobClick(adUnitId)
                }
            }
        })
    }

    override fun isPremium(): Boolean {
        return vpnEnabled
    }

    override fun isLoaded(): Boolean {
        return state == 2 && loading.get().not()
    }

    override fun getAd(): Any {
        return rewardedAd
    }

    override fun getLocation(): String {
        return locationCode
    }

    override fun isShowing(): Boolean {
        return loading.get()
    }

    override fun isLoading(): Boolean {
        return state == 1
    }

    private fun snapshotListeners(): MutableList<AdListener2> {
        return this.listeners.toMutableList()
    }

    /**
     * Declared inner so it can update the outer ad's state, counters and rewardedAd directly.
     */
    inner class LoadCallback(
        private val slot: Int
    ) : RewardedAdLoadCallback() {
        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            super.onRewardedAdFailedToLoad(errorCode)
            AdsRepository.logger()
            FailureCapture(errorCode)

            // Turns the stored start time into elapsed time. For example, a start of 1000 and a
            // now of 1750 gives 750 ms.
            loadStartTime = System.currentTimeMillis() - loadStartTime
            AnalysisRepository.getInstance().logRegion(slot, loadStartTime, errorCode, locationCode)

            // Main.immediate keeps the state changes on the main thread. NonCancellable stops the
            // delay and the channel wait from being cancelled.
            GlobalScope.launch(Dispatchers.Main.immediate) {
                withContext(NonCancellable) {
                    // Any other error code leaves both counters unchanged. Example: a first
                    // no-fill makes attempts 1 and the ad reloads; a second makes it 2 and the
                    // handler gives up.
                    when (errorCode) {
                        AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                            //不重试
                            attempts = 3
                            //不进行等待
                        }

                        AdRequest.ERROR_CODE_NO_FILL -> {
                            //可重试，尝试次数加 1
                            attempts++
                            //不进行等待
                        }

                        AdRequest.ERROR_CODE_INTERNAL_ERROR, AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                            //等待2秒，不计入尝试次数
                            delay(2000L)
                            waitCount++
                        }

                    }
                    // The sixth network or internal error in a row arrives here, after its
                    // two-second delay, with waitCount at 6. The handler then waits for the
                    // observer or load(), which both reset waitCount to 0.
                    if (waitCount > 5) {
                        signal.receive()      //  等待网络变化或重新加载的通知
                        AdsRepository.logger()
                        LimitCapture()
                    }
                    //最终判断是否需要再次重试
                    if (attempts < 2) {
                        state = -1
                        loadStartTime = System.currentTimeMillis()
                        // Each retry builds a new RewardedAd through loadAd, which also refreshes
                        // the VPN state, location code, index and timing.
                        rewardedAd = loadAd(slot,adUnitId)
                    } else {
                        AdsRepository.logger()
                        RetryDelayCapture()
                        // On final failure, every listener is detached and given the error code,
                        // and the observer is removed so no further network event restarts
                        // loading.
                        failed = true
                        state = -1
                        NetworkRepository.getInstance().networkLive.removeObserver(networkCallback)

                        for (item in snapshotListeners()) {
                            item.onDetach(this@AdmobRewardedAd)
                            item.onLoadFailed(errorCode)
                            removeListener(item)
                        }
                    }
                }
            }
        }

        override fun onRewardedAdLoaded() {
            super.onRewardedAdLoaded()
            state = 2
            failed = false
            // Clearing the flag lets isLoaded report true again for this freshly loaded ad.
            loading.getAndSet(false)
            AdsRepository.logger()
            LoadedCapture()
            for (item in snapshotListeners()) {
                item.onLoaded(this@AdmobRewardedAd)
            }

            // Advances locationIndex from the shared scene cache counter when that counter belongs
            // to this ad's location.
            updateLocationIndex(AdsRepository.adCache().sceneAdCache)

            loadStartTime = System.currentTimeMillis() - loadStartTime
            AnalysisRepository.getInstance().logRegion(slot,loadStartTime,2019,locationCode)
        }
    }

    /**
     * 加载广告
     *
     * @param slot       广告位
     * @param adUnitId   广告单元ID
     */
    private fun loadAd(slot: Int, adUnitId: String): RewardedAd {
        state = 1
        // Throws if the application context is null.
        val rewardedAd = RewardedAd(AppApplication.context()!!, adUnitId)
        AdsRepository.logger()
        PlacementCapture(slot)
        vpnEnabled = MangoRepository.getInstance().isConnected
        locationCode = resolveLocationCode()//获取当前地理信息
        locationIndex = 1
        loadStartTime = System.currentTimeMillis()
        // The RewardedAd is returned right away. The request starts 50 + nextLong(100) ms later,
        // that is, between 50 and 149 ms.
        GlobalScope.launch(Dispatchers.Main) {
            val randomRange = 50 + (Random.nextLong(100L))
            delay(randomRange)
            val loadCallback = LoadCallback(slot)
            try {
                rewardedAd.loadAd(AdRequest.Builder().build(),loadCallback)
            }catch (e:Exception){
                // If loadAd throws, it is tried once more after three seconds. A second exception
                // is ignored.
                delay(3000L)
                try {
                    rewardedAd.loadAd(AdRequest.Builder().build(),loadCallback)
                }catch (_:Exception){

                }
            }

        }
        return rewardedAd
    }
}
