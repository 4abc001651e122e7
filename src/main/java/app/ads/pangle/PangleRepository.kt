/*
 * Starts the Pangle SDK through TTAdSdk with a retry cap, and preloads ads into per-level queues
 * kept in AdsRepository.adQueues. Each preload method calls tryAcquire on the level entry's first
 * element, creates an Ad through Ad.create with its own listener, attaches the caller's listener
 * and offers the ad to the entry's queue. The listeners pass entry.first to releasePermit on
 * error, load, show or dismiss depending on the variant, and add to the per-level error count in
 * failCount. initState and initFailCount link successive initSdk calls, and the single instance
 * comes from getInstance.
 */
package app.ads.pangle

import android.util.SparseArray
import app.ads.Ad
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.miderex.mangovpn.AppApplication
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

/**
 * Private constructor, so the only instance is the one getInstance creates.
 */
class PangleRepository private constructor() {

    /**
     * 初始化状态
     * -1：初始化失败     0：未初始化     1：初始化中     2：初始化成功
     */
    private var initState = AtomicInteger(0)

    /**
     * Sized by the number of premium keys; getLoadedFlags hands out this same map, and no method
     * here writes to it.
     */
    private var flags = ConcurrentHashMap<Int, AtomicBoolean>(AdsRepository.premiumKeys.size)

    /**
     * Per-level count of ad load errors, filled by addLevelCount; a level with no entry reads as
     * 0.
     */
    private var failCount = SparseArray<Int>(AdsRepository.premiumKeys.size)

    /**
     * 初始化失败次数
     */
    private var initFailCount = AtomicInteger(0)

    /**
     * 初始化失败次数大于等于20次时不再进行初始化
     */
    fun isFailLimitReached(): Boolean {
        // The same threshold of 20 is used in fail(), which logs only when the count reaches
        // exactly 20.
        return initFailCount.get() >= 20
    }

    /**
     * 广告加载失败，未上报code
     */
    fun getLevelCount(level: Int) = failCount.get(level, 0)

    /**
     * Reads, then stores; for example, level 3 at 2 with the default add of 1 becomes 3.
     */
    fun addLevelCount(level: Int, add: Int = 1) = failCount.put(level, getLevelCount(level) + add)

    /**
     * 穿山甲sdk初始化
     */
    fun initSdk() {
        // If the SDK already reports success, no init call is made and initState is only brought
        // to 2.
        if (!TTAdSdk.isInitSuccess()) {
            // A state of 1 means a call is still waiting for its callback; states -1 and 0 allow a
            // new attempt until 20 failures.
            if (initState.get() != 1 && !isFailLimitReached()) {
                // Set before TTAdSdk.init so that a repeat call made while waiting for the
                // callback skips the init.
                initState.set(1)
                // 初始化SDK
                TTAdSdk.init(AppApplication.appContext, TTAdConfig.Builder()
                        //应用ID
                        .appId("YOUR_PANGLE_APP_ID")
                        // 隐私保护
                        .coppa(0)
                        //是否使用TextureView代替SurfaceView
                        .useTextureView(true)
                        //是否支持多进程
                        .supportMultiProcess(true)
                        //是否是开发版本
                        .debug(false)
                        .build(), object : TTAdSdk.InitCallback {
                    override fun success() {
                        initState.set(2)
                        // Resetting on success means the cap of 20 counts only failures since the
                        // last success; five failures followed by a success start again from 0.
                        if (initFailCount.get() > 0) {
                            initFailCount.set(0)
                        }
                    }

                    override fun fail(code: Int, msg: String) {
                        // -1 lets the next initSdk call try again, unless the cap is reached.
                        initState.set(-1)
                        initFailCount.incrementAndGet()
                        // Compares with == so the failure is logged once; once the count reaches
                        // 20, isFailLimitReached stops further attempts.
                        if (initFailCount.get() == 20) {
                            AnalysisRepository.getInstance().logCount(msg, code)
                        }
                    }
                })
            }
        } else if (initState.get() != 2) {
            initState.set(2)
        }
    }

    fun getLoadedFlags(): ConcurrentHashMap<Int, AtomicBoolean> {
        return flags
    }

    /**
     * Does nothing if the level has no queue entry or tryAcquire returns false. A load also calls
     * toastNativeOrBannerAds, and a dismiss empties the level's queue before calling
     * wakeupDefault.
     */
    fun preloadAdWithQueueReset(level: Int, adId: String, listener: Ad.AdListenerAdapter? = null) {
        (AdsRepository.getInstance().adQueues[level])?.let { entry ->
            if (entry.first?.tryAcquire() == true) {
                val ad = Ad.create(level, adId, object : Ad.AdListener() {
                    override fun onClick() {
                    }

                    // An error releases the permit so a later preload for this level can acquire
                    // it, and counts the failure for the level.
                    override fun onError(errCode: Int) {
                        AdsRepository.getInstance().releasePermit(entry.first)
                        addLevelCount(level)
                    }

                    override fun onShow(self: Ad) {
                    }

                    override fun onLoad(self: Ad) {
                        AdsRepository.getInstance().releasePermit(entry.first)
                        AdsRepository.getInstance().toastNativeOrBannerAds()
                    }

                    override fun onDismiss() {
                        AdsRepository.getInstance().releasePermit(entry.first)
                        // 重新从队列表中取当前队列
                        AdsRepository.getInstance().adQueues[level]?.second?.let { queue ->
                            if (queue.isNotEmpty()) {
                                queue.clear()
                            }
                        }
                        AdsRepository.getInstance().wakeupDefault()
                    }
                })
                // The caller's listener is attached before the ad is offered to the queue.
                ad.setListener(listener)
                entry.second?.offer(ad)
            }
        }
    }

    /**
     * Same flow as preloadAdWithQueueReset, but a load does not call toastNativeOrBannerAds. A
     * dismiss also sets adsAllowed back to true and clears the queue without checking whether it
     * is empty.
     */
    fun preloadAdWithFlagReset(level: Int, adId: String, listener: Ad.AdListenerAdapter? = null) {
        (AdsRepository.getInstance().adQueues[level])?.let { entry ->
            if (entry.first?.tryAcquire() == true) {
                val ad = Ad.create(level, adId, object : Ad.AdListener() {
                    override fun onClick() {
                    }

                    override fun onError(errCode: Int) {
                        AdsRepository.getInstance().releasePermit(entry.first)
                        addLevelCount(level)
                    }

                    override fun onShow(self: Ad) {
                    }

                    override fun onLoad(self: Ad) {
                        AdsRepository.getInstance().releasePermit(entry.first)
                    }

                    override fun onDismiss() {
                        AdsRepository.getInstance().wakeupDefault()
                        AdsRepository.getInstance().releasePermit(entry.first)
                        // compareAndSet changes the value only when it is currently false.
                        AdsRepository.getInstance().adsAllowed.compareAndSet(false, true)

                        AdsRepository.getInstance().adQueues[level]?.second?.let { queue ->
                            queue.clear()
                        }
                    }
                })
                ad.setListener(listener)
                entry.second?.offer(ad)
            }
        }
    }

    /**
     * Here adsAllowed is set when a valid ad is shown, not when it is dismissed.
     */
    fun preloadAd(level: Int, adId: String, listener: Ad.AdListenerAdapter? = null) {
        (AdsRepository.getInstance().adQueues[level])?.let { entry ->
            if (entry.first?.tryAcquire() == true) {
                val ad = Ad.create(level, adId, object : Ad.AdListener() {
                    override fun onClick() {
                    }

                    override fun onError(errCode: Int) {
                        AdsRepository.getInstance().releasePermit(entry.first)
                        addLevelCount(level)
                    }

                    override fun onShow(self: Ad) {
                        // Only an ad whose isValid returns true turns adsAllowed back on.
                        if (self.isValid()) {
                            AdsRepository.getInstance().adsAllowed.compareAndSet(false, true)
                        }
                    }

                    override fun onLoad(self: Ad) {
                        AdsRepository.getInstance().releasePermit(entry.first)
                        AdsRepository.getInstance().toastNativeOrBannerAds()
                    }

                    override fun onDismiss() {
                        AdsRepository.getInstance().wakeupDefault()
                        AdsRepository.getInstance().releasePermit(entry.first)
                        AdsRepository.getInstance().adQueues[level]?.second?.let { queue ->
                            queue.clear()
                        }
                    }
                })
                ad.setListener(listener)
                entry.second?.offer(ad)
            }
        }
    }

    /**
     * 激励广告
     */
    fun preloadRewardedAds(scope: CoroutineScope, level: Int ,adId: String) {
        // Launched on Dispatchers.Main, so the lookup, ad creation and queueing run on the main
        // thread.
        scope.launch(Dispatchers.Main) {
            (AdsRepository.getInstance().adQueues[level])?.let { entry ->
                if (entry.first?.tryAcquire() == true) {
                    // Unlike the other variants, the permit stays held through loading and is
                    // released when the ad is shown.
                    val ad = Ad.create(level, adId, object : Ad.AdListenerAdapter() {
                        override fun onLoad(self: Ad) {
                            // A successful load sets the entry's third element to 0.
                            entry.third?.getAndSet(0)
                        }

                        override fun onError(errCode: Int) {
                            AdsRepository.getInstance().releasePermit(entry.first)
                            addLevelCount(level)
                        }

                        // A failed ad leaves the queue, or two failures would fill it.
                        override fun onClosed(self: Ad) {
                            entry.second?.remove(self)
                        }

                        override fun onShow(self: Ad) {
                            // Releases the permit first, then takes the shown ad out of the queue
                            // if it is there, and finally calls AdsRepository.onRewardedAdShown.
                            AdsRepository.getInstance().releasePermit(entry.first)
                            var removed = false
                            if (entry.second?.contains(self) == true) {
                                removed = entry.second?.remove(self)?:false
                            }
                            AdsRepository.onRewardedAdShown()
                        }
                    })
                    entry.second?.offer(ad)
                }
            }
        }
    }

    companion object {
        //穿山甲
        private var instance: PangleRepository? = null

        /**
         * The outer null check avoids taking the lock once the instance exists; the inner check
         * stops two threads that both saw null from creating two instances.
         */
        fun getInstance(): PangleRepository {
            if (instance == null) {
                synchronized(PangleRepository::class.java) {
                    if (instance == null) {
                        instance = PangleRepository()
                    }
                }
            }
            return instance!!
        }
    }
}
