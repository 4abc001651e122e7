/*
 * Keeps a small queue of ads per ad type and fills it from a background loop, then hands loaded
 * ads out to the show methods and the screens' LiveData. adQueues maps each type to a load permit
 * (a one-permit Semaphore), a queue holding up to two ads and a failure counter. A load starts
 * only after it takes the permit; its listener frees the permit on failure, show or dismiss, and
 * zeroes or bumps the counter. The loop started in init makes the queues on its first connected
 * pass and starts at most one load per group each pass. When a pass cannot load, it waits on a
 * back-off job that wakeup() cancels, so any queue change lets the next pass run at once.
 */
package app.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.ads.pangle.PangleRepository
import app.data.AppDataProvider
import app.data.MemoryDataProvider
import app.firebase.FirebaseRepository
import app.home.MangoRepository
import com.miderex.mangovpn.AppApplication
import java.util.Locale
import kotlin.jvm.internal.Ref
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class AdsRepository {
    /**
     * Per type, a pair of awaiting and exit flags. setAwaitingShowAd writes (true, isExit),
     * destroyAwaitingShowAdNow turns (true, false) into (true, true), and hasAwaitingShowAd is
     * true only for (true, false) or (true, null).
     */
    private val adAwaiting = ConcurrentHashMap<Int, Pair<Boolean?, Boolean?>?>()
    /**
     * Every entry is made as Triple(Semaphore(1), ArrayBlockingQueue(2), AtomicInteger(0)), so
     * each type has at most one permit to hand out and room for two queued ads. The map is filled
     * only when empty or by preloadPremiumAds.
     */
    val adQueues = ConcurrentHashMap<Int, Triple<Semaphore?, ArrayBlockingQueue<Ad>?, AtomicInteger?>>()
    private val showCounterMap = ConcurrentHashMap<Int, AtomicInteger?>()
    /**
     * Every delayed retry and wakeup is posted here, so those callbacks run on the main thread.
     */
    private val animHandler = Handler(Looper.getMainLooper())

    fun reset() {
    }

    fun fillRewardedAds() {
    }

    fun checkAllAwaitingAds() {
    }

    /** Gives back the type's load permit; a permit that is not held is left as it is. */
    fun releasePermit(permit: Semaphore?) {
        // kotlinx Semaphore.release() throws IllegalStateException when the permit is already
        // free. Several callbacks of one ad (such as onShown and then onDismiss) release the same
        // permit, and only the first release counts.
        try {
            permit?.release()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Closes the cached ad for every type, zeroes its failure counter and gives only the first
     * slot a fresh load permit, so queued ads stay in place.
     */
    fun releaseRewardedAds() {
        // Listeners of a load still in flight look the semaphore up again when they fire, so they
        // find the new one. Their release then hits a free permit and is dropped by releasePermit.
        for (key in adQueues.keys) {
            val pair = adQueues[key]
            if (pair != null) {
                releasePermit(pair.first)
                pair.third?.set(0)
                adQueues[key] = pair.copy(first = Semaphore(1))
            }
        }
    }

    /**
     * With the semaphore set to null, every tryAcquire check (invokeSuspend, showInterstitial,
     * preloadBannerJob) skips this type. It stays blocked until releaseRewardedAds puts a new
     * Semaphore(1) in, because the loop remakes queues only when the map is empty.
     */
    fun releaseInterstitialAd(adType: Int) {
        val pair = adQueues[adType]
        if (pair != null) {
            releasePermit(pair.first)
            pair.third?.set(0)
            adQueues[adType] = pair.copy(first = null)
        }
    }

    /**
     * For example, a fresh entry reports true, and while a load holds the permit it reports false
     * until a callback releases it.
     */
    fun hasInterstitialAdCached(adType: Int): Boolean {
        val pair = adQueues[adType]
        // The result is false when the type has no entry or no cached ad, and otherwise tells
        // whether the load permit is free.
        return pair?.first.let { it != null && it.availablePermits > 0 }
    }

    /**
     * True only for a non-null ad whose location Utils allows, that needs no reload, that is
     * showing or not available, and that is not premium. For example, a non-premium ad that is
     * showing gives true, while an available ad that is not showing gives false.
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

    /**
     * A type that was never marked, or whose exit flag is true, has no awaiting show.
     */
    fun hasAwaitingShowAd(adType: Int): Boolean {
        val pair = adAwaiting[adType]
        if (pair == null || pair.second == true) {
            return false
        }
        return pair.first == true
    }

    /**
     * Only a pending entry (true, false) is changed, so a type that was never marked stays absent.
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

    /**
     * Returns the map field itself, so changes made by callers reach this instance.
     */
    fun getShowCounterMap() = showCounterMap
    fun getAdAwaiting() = adAwaiting

    class TypeHolder(val type: Int)
    class ShowCounter(val count: Int)
    class RetryCounter(val count: Int)
    class LoadFailure(val exception: Exception)

    /**
     * Starts one load of adType into its queue. Its listener keeps the queue, the permit and the
     * failure counter in step and schedules the retries.
     */
    inner class PreloadRewardedAdsCoroutine(
        val adType: Int,
        val adId: String
    ) {
        inner class PreloadRewardedAdListener : Ad.AdListenerAdapter() {
            inner class DismissResult(val result: Boolean?)
            inner class FailureCode(val code: Int)

            var loadingAd: Ad? = null

            /**
             * The failed ad leaves the queue and the permit is freed before the retry is
             * scheduled, so the retry's tryAcquire can succeed. Code 1 waits the configured
             * timeout, code 5 waits 3 s and any other code waits 1 s. The counter bumped here
             * stops retries once it reaches 3.
             */
            override fun onFailed(code: Int) {
                FailureCode(code)
                loadingAd?.let { adQueues[adType]?.second?.remove(it) }
                releasePermit(adQueues[adType]?.first)
                adQueues[adType]?.third?.incrementAndGet()
                if (code == 1) {
                    scheduleRewardedRetry(adType, adId, AppDataProvider.getTimeoutSeconds())
                } else {
                    scheduleRewardedRetry(adType, adId, if (code == 5) 3 else 1)
                }
            }

            override fun onLoaded() {
                super.onLoaded()
            }

            /**
             * Frees the permit so the loop or a retry can load the next ad of this type, and drops
             * the shown ad from the queue.
             */
            override fun onShown(self: Ad) {
                releasePermit(adQueues[adType]?.first)
                val result = adQueues[adType]?.second?.remove(self)
                AdsRepository.tag
                DismissResult(result)
            }

            /**
             * A click zeroes the failure counter, which lets scheduleRewardedRetry post retries
             * again.
             */
            override fun onClicked(self: Ad) {
                adQueues[adType]?.third?.getAndSet(0)
            }
        }

        /**
         * tryAcquire does not wait, so nothing happens when the permit is taken or the semaphore
         * is null. offer drops the ad without an error when two ads are already queued, and the
         * permit stays held until one of the listener's callbacks frees it.
         */
        fun invokeSuspend() {
            val entry = adQueues[adType]
            if (entry?.first.let { it != null && it.tryAcquire() }) {
                val listener = PreloadRewardedAdListener()
                Ad.create(adType, adId, listener).also {
                    // loadingAd is set before the ad is queued, so onFailed can remove this exact
                    // ad.
                    listener.loadingAd = it
                    adQueues[adType]?.second?.offer(it)
                }
            }
        }
    }

    /**
     * The ad gets two listeners. The nested one keeps the queue and the permit in step, and the
     * caller's listener handles the counter and the retries.
     */
    inner class PreloadNativeAdsCoroutine(
        val adType: Int,
        val adId: String,
        val listener: Ad.AdListenerAdapter
    ) {
        /**
         * Inside this class the name resolves to this nested class, not to
         * AdsRepository.InterstitialLoadListener, which takes an adId.
         */
        inner class InterstitialLoadListener : Ad.AdListenerAdapter() {
            var loadingAd: Ad? = null

            /**
             * Frees the permit only on failure. After a successful load the permit stays held
             * until releaseRewardedAds or releaseInterstitialAd replaces or clears the semaphore.
             */
            override fun onFailed(code: Int) {
                loadingAd?.let { adQueues[adType]?.second?.remove(it) }
                releasePermit(adQueues[adType]?.first)
            }
        }

        /**
         * Same permit check as the rewarded path. When it fails, no ad and no listener are made.
         */
        fun invokeSuspend() {
            val entry = adQueues[adType]
            if (entry?.first?.tryAcquire() == true) {
                val loadListener = InterstitialLoadListener()
                Ad.create(adType, adId, loadListener).also {
                    loadListener.loadingAd = it
                    it.addListener(listener)
                    adQueues[adType]?.second?.offer(it)
                }
            }
        }
    }

    /**
     * Does not touch repository state. It attaches the listener, shows the ad in the container and
     * records in hasBannerAd whether there was an ad.
     */
    class ShowHomeBannerAdCoroutine(
        val ad: Ad?,
        val listener: Ad.AdListenerAdapter,
        val container: ViewGroup,
        val location: Int,
        val hasBannerAd: Ref.BooleanRef
    ) {
        /**
         * The result tells only whether an ad was passed in, not whether show succeeded.
         * showHomeBannerAd passes its containerId as location.
         */
        fun invokeSuspend(): Boolean {
            ad?.addListener(listener)
            ad?.show(container, location, null, null, true, false)
            val hasAd = ad != null
            hasBannerAd.element = hasAd
            return hasAd
        }
    }

    /**
     * onLoaded zeroes the counter and, when retryInterval is above 0, schedules another load after
     * that many seconds. A retry made by scheduleRetry passes its own delay as retryInterval. For
     * example, after a code-5 failure the retry runs with 3 and reloads 3 s after each success.
     * The chain stops when a later tryAcquire fails, since no listener is attached then.
     */
    fun preloadNativeAds(adType: Int, adId: String, retryInterval: Int) {
        MainScope().launch {
            PreloadNativeAdsCoroutine(adType,adId,object : Ad.AdListenerAdapter() {
                override fun onLoaded() {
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

    /**
     * Stops once this type's counter reaches 3. Otherwise the load runs again after delaySeconds,
     * with the id looked up fresh from Utils. For example, 3 becomes a 3000 ms post.
     */
    private fun scheduleRetry(adType: Int, delaySeconds: Int) {
        if (adQueues[adType]?.third?.get()!! >= 3) return
        animHandler.postDelayed({
            preloadNativeAds(adType, Utils.getAdID(adType), delaySeconds)
        }, delaySeconds * 1000L)
    }

    /**
     * A type with no counter counts as 0 failures. The retry is just another invokeSuspend, so it
     * loads nothing while the permit is still held.
     */
    private fun scheduleRewardedRetry(adType: Int, adId: String, delaySeconds: Int) {
        if ((adQueues[adType]?.third?.get() ?: 0) >= 3) return
        animHandler.postDelayed({ PreloadRewardedAdsCoroutine(adType, adId).invokeSuspend() }, delaySeconds * 1000L)
    }

    /**
     * Shows only into a view of the top activity that is a LifecycleOwner, with containerId above
     * 0, and only when the view is found and attached. The result is whether an ad was given, as
     * returned by ShowHomeBannerAdCoroutine.
     */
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
                    // Only a type-2 ad zeroes type 2's counter on show.
                    if (self.getType() == 2) {
                        adQueues[2]?.third?.set(0)
                    }
                }

                override fun onClicked(self: Ad) {
                }

                override fun onFailed(errorCode: Int) {
                    // Codes 1 and 5 end the attempt. Other codes post the same ad again after
                    // max(delay - 10000, 5000) ms, with half the delay each time. For example, a
                    // 40000 start retries after 30000 with 20000, then after 10000 with 10000,
                    // then every 5000 ms from then on.
                    if (errorCode != 1 && errorCode != 5) {
                        val adPair = adQueues[2]
                        // A missing counter for adQueues[2] counts as no failures.
                        if ((adPair?.third?.get() ?: 0) >= 3) return
                        animHandler.postDelayed({
                            MainScope().launch {
                                showHomeBannerAd(ad, containerId, delay / 2)
                            }
                        }, (delay - 10000).coerceAtLeast(5000L))
                    }
                }
            }
            return ShowHomeBannerAdCoroutine(ad, adListener, container, containerId, hasBannerAd).invokeSuspend()
        }

        return false
    }

    /**
     * When the container is not attached, the result is true only if the activity is resumed and a
     * second read of isAttachedToWindow now reports attached.
     */
    fun isAttachedToWindow(container: ViewGroup, activity: Activity): Boolean {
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


    /**
     * Ad loading loop. Periodically loads banner, native, interstitial, and reward ads
     * for enabled ad IDs, managing queue capacity and retry intervals.
     */
    private suspend fun adLoadJob(scope: CoroutineScope) {
        // Initialize ad unit configuration lists if empty
        if (interstitialLoadTypes.isEmpty()) interstitialLoadTypes.addAll(listOf(11))
        // Each list is filled only while empty: native types 14 and 17, banner type 16.
        if (nativeLoadTypes.isEmpty()) nativeLoadTypes.addAll(listOf(14, 17))
        if (bannerLoadTypes.isEmpty()) bannerLoadTypes.addAll(listOf(16))

        var shouldError = false

        while (running) {
            if (!shouldLoad()) {
                return
            }

            // Check whether the VPN is connected
            vpnConnected.set(MangoRepository.getInstance().isConnected)
            // While disconnected, no load is tried and the pass goes straight to the back-off,
            // with the index not reset.
            shouldError = if (!vpnConnected.get()) {
                true
            } else {
                // Nation score 3 takes the Pangle path; any other score takes the AdMob-type ids.
                val nationScore = MemoryDataProvider.cachedNationScore
                if (nationScore != 3) {
                    // === Preference-based ad loading path ===
                    if (adQueues.size == 0) {
                        // One queue per id in interstitialIds: 11–17, 19, 21 and 23.
                        for (key in AdsRepository.interstitialIds()) {
                            adQueues[key] = Triple(
                                Semaphore(1),
                                ArrayBlockingQueue<Ad>(2),
                                AtomicInteger(0)
                            )
                        }
                    }

                    // With ads not allowed the pass counts as failed, but the also block below
                    // still resets the back-off index.
                    if (!canLoadAds()) {
                        true
                    } else {
                        // interstitialLimit() is 1, so only type 11 is ever looked at, and only
                        // while its queue has room. Two native types, taken from a shuffled list
                        // of two, come in a random order.
                        val interstitialSlice = interstitialLoadTypes.take(AdsRepository.interstitialLimit())
                            .filter { it.isEnabledAd() }
                        val nativeSlice = nativeLoadTypes.shuffled().take(AdsRepository.pangleLimit())
                            .filter { it.isEnabledAd() }
                        val bannerSlice = bannerLoadTypes.filter { it.isEnabledAd() }

                        // Show interstitial ads
                        for (adId in interstitialSlice) {
                            if (!enabled) continue
                            AdsRepository.tick()
                            val adUnitId = adId.getAdUnitId()
                            showInterstitial(scope, adId, adUnitId)
                            // Each group starts at most one load per pass. For example, with room
                            // in both 14 and 17, only the one shuffled first loads now, and the
                            // other waits for a later pass.
                            break
                        }

                        // Preload native ads
                        for (adId in nativeSlice) {
                            if (!enabled) continue
                            val adUnitId = adId.getAdUnitId()
                            preloadNativeAds(scope, adId, adUnitId)
                            break
                        }

                        // Preload banner ads
                        for (adId in bannerSlice) {
                            if (!enabled) continue
                            val adUnitId = adId.getAdUnitId()
                            preloadBannerAds(scope, adId, adUnitId)
                            break
                        }

                        // Hands any newly loaded banner or home native to the LiveData before the
                        // pass ends.
                        onLoopComplete()
                        false
                    }
                } else {
                    // === Pangle-based ad loading path ===
                    if (adQueues.size == 0) {
                        for (key in pangleIds()) {
                            adQueues[key] = Triple(
                                Semaphore(1),
                                ArrayBlockingQueue<Ad>(2),
                                AtomicInteger(0)
                            )
                        }
                    }

                    if (!canLoadAds()) {
                        true
                    } else {
                        // The room check is made on 61 alone, while the type actually loaded is
                        // drawn at random from 61, 62 and 69.
                        if (61.isEnabledAd()) {
                            val nativeId = listOf(61, 62, 69).shuffled()[0]
                            PangleRepository.getInstance().preloadAdWithQueueReset(
                                nativeId,
                                nativeId.getAdUnitId()
                            )
                        }
                        if (67.isEnabledAd()) {
                            // Gated on 67's room, then one of 67 and 64 is picked at random.
                            val interstitialId = listOf(67, 64).shuffled()[0]
                            PangleRepository.getInstance().preloadAdWithFlagReset(
                                interstitialId,
                                interstitialId.getAdUnitId()
                            )
                        }
                        if (66.isEnabledAd()) {
                            PangleRepository.getInstance().preloadRewardedAds(scope, 66, 66.getAdUnitId())
                        }
                        false
                    }
                }.also {
                    // Runs after either branch while connected, including when ads are not
                    // allowed. For example, with ads blocked each pass waits 1 s here and then
                    // powerBase[0] = 5 s, since the index is reset each time.
                    current = 0
                    delay(1000)
                }
            }

            if (shouldError) {
                // Adjust current to stay within powerBase bounds
                current = if (current >= powerBase.size - 1) powerBase.size - 1 else current

                // A failure in launching or joining the wait job is swallowed here, so the loop
                // goes on.
                runCatching {
                    // Launch job that waits for the delay
                    val retryJob = GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
                        val millis = powerBase[current] * 1000L
                        delay(millis)
                    }

                    // Cache the job in backoffHolder
                    if (backoffHolder == null) {
                        backoffHolder = JobHolder(-1, retryJob)
                    } else {
                        backoffHolder?.job = retryJob
                    }

                    backoffHolder?.job?.join()
                }

                // If the cached job is cancelled, reset counters and handle cancellation
                if (backoffHolder?.job?.isCancelled == true) {
                    current = 0
                    handleCancelled(backoffHolder?.type)
                }

                current += 1
            }
        }
    }

    /**
     * Acquires a permit from the ad's semaphore, creates the ad and adds it
     * to the ad queue for later display.
     */
    private fun preloadBannerJob(adId: Int, adUnit: String, callback: Ad.AdListenerAdapter?) {
        val entry = adQueues[adId]
        // Returns when the type has no entry, a null semaphore or a held permit.
        // BannerLoadListener later frees that permit on error or dismiss.
        if (entry?.first?.tryAcquire() != true) return

        // Create ad using factory
        val ad = Ad.create(
            adId,
            adUnit,
            BannerLoadListener(adId)
        )

        // Set optional user callback
        if (callback != null) {
            ad.addListener(callback)
        }

        // Add ad to FIFO queue if slot is available
        adQueues[adId]?.second?.offer(ad)
    }

    /**
     * Listener that records the failed-to-load error code and calls
     * [Ad.load] with itself.
     */
    class AdLoadListener(
        private val errorCode: Ref.IntRef,
        private val adHolder: Ref.ObjectRef<Ad>,
    ) : Ad.AdListenerAdapter() {
        /**
         * Each failure reported to this listener starts another load of the same held ad, again
         * with this listener.
         */
        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            ErrorHolder(errorCode)
            this.errorCode.element = errorCode
            adHolder.element?.load(this)
        }
    }

    /** Wraps an error code */
    class ErrorHolder(private val code: Int)

    /** Wraps an int value */
    class CounterHolder(private val value: Int)

    /** Wraps an ID value */
    class IdHolder(private val id: Int)

    /**
     * Banner ad load listener. Handles failure tracking and retry logic.
     */
    inner class BannerLoadListener(
        private val adId: Int,
    ) : Ad.AdListener2 {

        /**
         * The error is recorded first, and the loop is woken after admobErrorDelay milliseconds.
         * The permit is freed so a later pass can load this type again.
         */
        override fun onError(errorCode: Int) {
            setLastEvent(errorCode)
            wakeup(adId, FirebaseRepository.getOrCreateInstance().admobErrorDelay)
            val queue = adQueues[adId]
            releasePermit(queue?.first)

            // failureCount is shared by all types and was just raised by setLastEvent, so from the
            // fifth error on, or on codes 3, 6 and 7, this type's counter is not raised. Instead
            // the loop is woken after timeoutSeconds. refreshAds sets it back to 0.
            if (failureCount < 5 && errorCode != 3 && errorCode != 6 && errorCode != 7) {
                addLoadCount(adId)
            } else {
                retryLoad(adId, MemoryDataProvider.timeoutSeconds)
            }

            AdsRepository.tick()
            BannerLoadResultHolder(this, errorCode)
        }

        /**
         * The closed ad leaves the queue, which opens a slot that the woken loop can fill.
         */
        override fun onClosed(self: Ad) {
            val queue = adQueues[adId]
            queue?.second?.remove(self)
            onAdQueueChanged()
        }

        override fun onAdClicked() {}

        /**
         * Zeroes the counter and pushes other loaded ads to the screens, then drops every ad of
         * this type that reports showing. The permit stays held until onDismiss.
         */
        override fun onShown(self: Ad) {
            adQueues[adId]?.third?.getAndSet(0)
            toastNativeOrBannerAds()
            onAdQueueChanged()
            removeQueue(adId)
        }

        /**
         * Dismissal frees the permit, which lets the next load of this type start.
         */
        override fun onDismiss() {
            wakeup()
            adQueues[adId]?.third?.getAndSet(0)
            val queue = adQueues[adId]
            releasePermit(queue?.first)
        }

        /** Holder class for load result data */
        inner class BannerLoadResultHolder(private val listener: BannerLoadListener, private val code: Int)
    }

    /**
     * Interstitial ad load listener. Handles failure tracking and retry logic.
     * When a rewarded ad is closed, [adsAllowed] is set again.
     */
    inner class InterstitialLoadListener(
        private val adId: Int,
    ) : Ad.AdListener2 {

        /**
         * Same error handling as the banner listener, with the same shared failureCount threshold
         * of 5.
         */
        override fun onError(errorCode: Int) {
            setLastEvent(errorCode)
            wakeup(adId, FirebaseRepository.getOrCreateInstance().admobErrorDelay)
            val queue = adQueues[adId]
            releasePermit(queue?.first)

            if (failureCount < 5 && errorCode != 3 && errorCode != 6 && errorCode != 7) {
                addLoadCount(adId)
            } else {
                retryLoad(adId, MemoryDataProvider.timeoutSeconds)
            }

            AdsRepository.tick()
            InterstitialLoadResultHolder(this, errorCode)
        }

        /**
         * Closing a rewarded ad sets adsAllowed back to true if it was false, which lets the
         * loop's passes load again.
         */
        override fun onClosed(self: Ad) {
            val queue = adQueues[adId]
            queue?.second?.remove(self)
            if (self.isRewarded) adsAllowed.compareAndSet(false, true)
            refreshInterstitialState()
            onAdQueueChanged()
        }

        override fun onAdClicked() {}

        /**
         * The permit is kept until onDismiss, so no second interstitial of this type loads while
         * one is on screen.
         */
        override fun onShown(self: Ad) {
            adQueues[adId]?.third?.set(0)
            toastNativeOrBannerAds()
            refreshInterstitialState()
            onAdQueueChanged()
            removeQueue(adId)
        }

        override fun onDismiss() {
            wakeup()
            val queue = adQueues[adId]
            releasePermit(queue?.first)
        }

        /** Holder class for load result data */
        inner class InterstitialLoadResultHolder(
            private val listener: InterstitialLoadListener,
            private val code: Int
        )
    }

    // State of the load loop: it runs from the first getInstance() on, and passes only while the
    // VPN is connected.
    @Volatile
    private var running = true
    /**
     * The loop's per-group loads are skipped while this is false.
     */
    @Volatile
    private var enabled = true
    private val interstitialLoadTypes = mutableListOf<Int>()
    private val nativeLoadTypes = mutableListOf<Int>()
    private val bannerLoadTypes = mutableListOf<Int>()
    /** Back-off in seconds between passes that could not load. */
    private val powerBase = intArrayOf(5, 10, 20, 40, 60)
    /**
     * Index into powerBase, kept within 0..4 before each wait.
     */
    private var current = 0
    private var backoffHolder: JobHolder? = null
    /**
     * Set from MangoRepository at the start of each pass.
     */
    private val vpnConnected = AtomicBoolean(false)
    /**
     * Read by canLoadAds for the loop and by canShowAds.
     */
    val adsAllowed = AtomicBoolean(true)
    /** Load failures since the last refresh. */
    @get:JvmName("failureCountValue")
    var failureCount = 0

    /**
     * The property's JVM getter is renamed to failureCountValue, so this function can keep the
     * name getFailureCount without a signature clash.
     */
    fun getFailureCount() = failureCount
    private var lastEvent = 0
    /**
     * One counter per uppercase city-server abbreviation, made on first use.
     */
    private val locationCounts = ConcurrentHashMap<String, AtomicInteger>()

    class JobHolder(val type: Int, var job: Job?)

    private fun shouldLoad() = running

    private fun canLoadAds() = adsAllowed.get()

    /** A type is loaded while its queue has room. */
    private fun Int.isEnabledAd() = (adQueues[this]?.second?.remainingCapacity() ?: 0) > 0

    /**
     * Ad unit ids come from Utils by type.
     */
    private fun Int.getAdUnitId() = Utils.getAdID(this)

    /**
     * Only loads: takes the permit, creates the ad with InterstitialLoadListener and queues it for
     * the show methods.
     */
    private fun showInterstitial(scope: CoroutineScope, adId: Int, adUnit: String) {
        val entry = adQueues[adId]
        if (entry?.first?.tryAcquire() != true) return
        val ad = Ad.create(adId, adUnit, InterstitialLoadListener(adId))
        adQueues[adId]?.second?.offer(ad)
    }

    private fun preloadNativeAds(scope: CoroutineScope, adId: Int, adUnit: String) {
        // The interval of 0 means a success does not schedule another load. Only failures do.
        preloadNativeAds(adId, adUnit, 0)
    }

    private fun preloadBannerAds(scope: CoroutineScope, adId: Int, adUnit: String) {
        preloadBannerJob(adId, adUnit, null)
    }

    private fun onLoopComplete() {
        toastNativeOrBannerAds()
    }

    private fun handleCancelled(type: Int?) {
    }

    /**
     * Records the code and raises the shared count that the load listeners compare with 5.
     */
    private fun setLastEvent(code: Int) {
        lastEvent = code
        failureCount++
    }

    private fun addLoadCount(adId: Int) {
        adQueues[adId]?.third?.incrementAndGet()
    }

    /**
     * Only wakes the loop after the given seconds. The next pass decides what to load.
     */
    private fun retryLoad(adId: Int, seconds: Int) {
        animHandler.postDelayed({ wakeup() }, seconds * 1000L)
    }

    /**
     * Removes every ad of this type that reports showing, not only the one just shown.
     */
    private fun removeQueue(adId: Int) {
        adQueues[adId]?.second?.removeAll { it.isShowing() }
    }

    private fun onAdQueueChanged() {
        wakeup()
    }

    private fun refreshInterstitialState() {
        checkAllAwaitingAds()
    }

    /** Ends the loop's back-off wait, so the next pass runs now. */
    fun wakeup() {
        // Cancelling a job that has already finished has no effect, so a wakeup outside a back-off
        // wait does nothing.
        backoffHolder?.job?.cancel()
    }

    /**
     * interval is in milliseconds, as it goes straight to delay.
     */
    fun wakeup(adId: Int, interval: Long) {
        GlobalScope.launch {
            delay(interval)
            wakeup()
        }
    }

    fun wakeupDefault() {
        wakeup()
    }

    /**
     * The abbreviation is uppercased with Locale.ENGLISH, so "us" and "US" share one counter. The
     * same AtomicInteger is returned on every later call for that key.
     */
    fun updateAdLocationCount(): Pair<String, AtomicInteger> {
        val location = (MemoryDataProvider.cachedCityServers?.abbreviation ?: "").toUpperCase(Locale.ENGLISH)
        return Pair(location, locationCounts.getOrPut(location) { AtomicInteger(0) })
    }

    /**
     * Each read recomputes the key, so it follows the current city server.
     */
    val sceneAdCache: Pair<String, AtomicInteger>
        get() = updateAdLocationCount()

    /**
     * For example, with provider 3 the list is 61, 62, 69; otherwise it is 11, 12, 19, 21.
     */
    private fun interstitialTypes() = if (getAdProvider() == 3) listOf(61, 62, 69) else listOf(11, 12, 19, specialAdKeyA)

    private fun nativeTypes() = if (getAdProvider() == 3) listOf(63, 64, 67) else listOf(13, 14, 17)

    private fun rewardedType() = if (getAdProvider() == 3) 65 else 15

    /** Takes the first loaded ad of the given types out of its queue. */
    private fun takeLoadedAd(types: List<Int>): Ad? {
        for (type in types) {
            val queue = adQueues[type]?.second ?: continue
            // If another caller removed the ad between the find and the remove, remove returns
            // false and the search goes on with the next type.
            val ad = queue.firstOrNull { it.isLoaded() } ?: continue
            if (queue.remove(ad)) return ad
        }
        return null
    }

    /**
     * True when any of the types has at least one loaded ad queued. Nothing is removed.
     */
    private fun hasLoaded(types: List<Int>) = types.any { type -> adQueues[type]?.second?.any { it.isLoaded() } == true }

    // Scene ads: a loaded rewarded ad unlocks premium servers.
    fun hasLoadedSceneAd() = hasLoaded(listOf(rewardedType()))

    fun hasLoadedConnectAd() = hasLoaded(interstitialTypes()) || hasLoaded(nativeTypes())

    val isRewardAdEnabled: Boolean
        get() = hasLoadedSceneAd()

    /**
     * Both ads must be allowed and a connect ad must be loaded.
     */
    fun canShowAds() = adsAllowed.get() && hasLoadedConnectAd()

    fun preloadPremiumAds() {
        val type = rewardedType()
        // All the queues the load loop makes when it finds none, or it would never make the others
        if (adQueues[type] == null) {
            // putIfAbsent keeps entries that already exist, with their permits and counters.
            for (key in if (type == 65) pangleIds() else interstitialIds()) {
                adQueues.putIfAbsent(key, Triple(Semaphore(1), ArrayBlockingQueue<Ad>(2), AtomicInteger(0)))
            }
        }
        if (type == 65) {
            // Pangle rewarded loads go through PangleRepository, and AdMob-type loads go through
            // this class's rewarded path.
            PangleRepository.getInstance().preloadRewardedAds(GlobalScope, type, Utils.getAdID(type))
        } else {
            PreloadRewardedAdsCoroutine(type, Utils.getAdID(type)).invokeSuspend()
        }
    }

    fun showUnlockPremiumServerRewardedAd(activity: Activity, listener: Ad.RewardListener) {
        // The ad is taken out of its queue before show, so it cannot be handed out twice. With
        // none loaded, the listener gets code 2.
        val ad = takeLoadedAd(listOf(rewardedType()))
        if (ad == null) {
            listener.onAdFailedToShow(2)
            return
        }
        ad.show(null, 0, activity, listener, true, false)
    }

    /** Shows a loaded interstitial (or a full-screen native) for the scene; null when none is ready. */
    fun showInterstitialForScene(listener: Ad.AdListener2?, scene: Int, activity: Activity? = null): Ad? {
        // Interstitial types are tried before native ones, and the chosen ad leaves its queue
        // before show. When no activity is given, the top activity is used.
        val ad = takeLoadedAd(interstitialTypes()) ?: takeLoadedAd(nativeTypes()) ?: return null
        ad.addListener(listener)
        ad.show(null, scene, activity ?: ActivityManagerProxy.getTopActivity(), null, true, false)
        return ad
    }

    fun showAppStartInterstitialAd(listener: Ad.AdListener2?) = showInterstitialForScene(listener, 1)

    fun showConnectInterstitialAd(listener: Ad.AdListener2?) = showInterstitialForScene(listener, interstitialSlot)

    /** Always an ad: with none loaded, one released at once, which dismisses the listener (the stop goes on). */
    fun showDisconnectInterstitialAd(listener: Ad.AdListener2?): Ad =
        showInterstitialForScene(listener, 3) ?: Ad.create(11, Utils.getAdID(11), listener).apply { destroy() }

    fun showComingBackInterstitialAd(scene: Int, listener: Ad.AdListener2?, activity: Activity? = null) =
        showInterstitialForScene(listener, scene, activity)

    /**
     * Scene 5 with no listener.
     */
    fun showComingBackDefault() = showComingBackInterstitialAd(5, null)

    fun showDefaultInterstitialAd(listener: Ad.AdListener2?) = showInterstitialForScene(listener, 0)

    fun showInterstitialWithDefaultsDefault(listener: Ad.AdListener2?, scene: Int = 0) = showInterstitialForScene(listener, scene)

    fun showPremiumServerInterstitialAd(scene: Int, listener: Ad.AdListener2?) = showInterstitialForScene(listener, scene)

    /**
     * True when an ad was taken and show was called on it.
     */
    fun tryShowInterstitial(scene: Int, exit: Boolean): Boolean = showInterstitialForScene(null, scene) != null

    // Native and banner ads for the screens.
    val nativeAdLiveData = MutableLiveData<Ad?>()
    val bannerAdLiveData = MutableLiveData<Ad?>()
    /**
     * Set only by setAdScene.
     */
    var sceneTag = -1
    private var useTime = 0

    /** Hands a loaded banner, and a loaded home native, to the home screen when it has none. */
    fun toastNativeOrBannerAds() {
        // Banner from type 16 or 66, home native from 14 or 64. Each ad is taken out of its queue,
        // which gives the loop room to load another.
        if (bannerAdLiveData.value == null) {
            takeLoadedAd(listOf(16, 66))?.let { bannerAdLiveData.postValue(it) }
        }
        if (nativeAdLiveData.value == null) {
            takeLoadedAd(listOf(14, 64))?.let { nativeAdLiveData.postValue(it) }
        }
    }

    fun loadNextBanner() {
        toastNativeOrBannerAds()
        wakeup()
    }

    /**
     * Zeroing failureCount returns the load listeners to raising per-type counters on errors.
     */
    fun refreshAds() {
        failureCount = 0
        toastNativeOrBannerAds()
        wakeup()
    }

    fun updateAdCallback() {
        toastNativeOrBannerAds()
    }

    fun setAdScene(scene: Int) {
        sceneTag = scene
    }

    fun setUseTime(time: Int) {
        useTime = time
    }

    fun emptyHook() {
    }

    fun prepare() {
        wakeup()
    }

    /**
     * Returns false when no native type has a loaded ad.
     */
    fun showNativeAd(container: ViewGroup, scene: Int): Boolean {
        val ad = takeLoadedAd(nativeTypes()) ?: return false
        ad.show(container, scene, null, null, true, false)
        return true
    }

    fun showUsageReportNativeAd(container: ViewGroup, scene: Int) = showNativeAd(container, scene)

    /**
     * Works on an ad the caller already holds. Queues and permits are not touched.
     */
    fun showLoadedNativeAd(ad: Ad, listener: Ad.AdListener2?, container: ViewGroup?, scene: Int) {
        ad.addListener(listener)
        ad.show(container, scene, null, null, true, false)
    }

    /** Destroys the queued ads and clears what the home screen holds. */
    fun destroyAll() {
        // Permits and failure counters are left as they are; only the queued ads are destroyed and
        // removed.
        for (entry in adQueues.values) {
            entry.second?.forEach { it.destroy() }
            entry.second?.clear()
        }
        bannerAdLiveData.postValue(null)
        nativeAdLiveData.postValue(null)
    }

    /** The rewarded ad for the home screen; load() also starts a rewarded preload. */
    inner class RewardedHolder : MutableLiveData<Ad?>() {
        /**
         * Posts the ad to observers and starts a rewarded preload for the current provider.
         */
        fun load(ad: Ad?) {
            postValue(ad)
            preloadPremiumAds()
        }
    }

    /**
     * The JVM getter is renamed so that getRewardedHolder() below keeps its name without a clash.
     */
    @get:JvmName("rewardedHolderLive")
    val rewardedHolder = RewardedHolder()

    fun getRewardedHolder() = rewardedHolder

    // The launcher list's native ad.
    private var launcherAd: Ad? = null
    /**
     * Lets only one launcher load run at a time. Both callbacks clear it.
     */
    private val launcherLoading = AtomicBoolean(false)
    /**
     * Carries the slot of a loaded launcher ad, or -1 after pauseAd.
     */
    private val adPositionLive = MutableLiveData<Int>()

    fun adPosition(): LiveData<Int> = adPositionLive

    /**
     * Hands the loaded launcher ad out once, then clears it. An ad that is not loaded yet stays in
     * place and null is returned.
     */
    fun takePreparedAd(): Ad? {
        val ad = launcherAd?.takeIf { it.isLoaded() } ?: return null
        launcherAd = null
        return ad
    }

    fun isAdLoading() = launcherLoading.get()

    /**
     * Loads type 63 with provider 3 and type 13 otherwise. A call while a load is running returns
     * at once.
     */
    fun loadAd() {
        if (!launcherLoading.compareAndSet(false, true)) return
        val type = if (getAdProvider() == 3) 63 else 13
        Ad.create(type, Utils.getAdID(type), object : Ad.AdListenerAdapter() {
            override fun onLoad(self: Ad) {
                launcherLoading.set(false)
                launcherAd = self
                adPositionLive.postValue(self.getSlot())
            }

            override fun onFailed(code: Int) {
                launcherLoading.set(false)
            }
        })
    }

    fun pauseAd() {
        adPositionLive.postValue(-1)
    }

    fun getAdConfig() = AdConfig

    object AdConfig {
        /** The provider of an ad type: 3 for Pangle (61–69), 0 for AdMob. */
        fun getAdTypeOf(type: Int) = if (type in 61..69) 3 else 0
    }

    // Started last, once every field above is set.
    init {
        (AppApplication.appContext?.applicationContext as? android.app.Application)
            ?.registerActivityLifecycleCallbacks(ActivityManagerProxy)
        // The loop runs on GlobalScope with the executor dispatcher, so it is not tied to any
        // screen.
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            adLoadJob(this)
        }
    }

    /** AdsRepository.instance() reads as the instance itself. */
    operator fun invoke() = this

    companion object {
        @Volatile
        private var INSTANCE: AdsRepository? = null

        /**
         * Double-checked locking: the volatile read avoids the lock once an instance exists, and
         * the second check inside the lock stops two threads from each building one.
         */
        @JvmStatic
        fun getInstance(): AdsRepository = INSTANCE ?: synchronized(AdsRepository::class.java) {
            INSTANCE ?: AdsRepository().also { INSTANCE = it }
        }

        /**
         * Renamed because the getter of instance would otherwise clash with getInstance() on the
         * JVM.
         */
        @get:JvmName("instanceValue")
        val instance: AdsRepository
            get() = getInstance()
        val instance2: AdsRepository
            get() = getInstance()
        val appAdsRepository: AdsRepository
            get() = getInstance()
        val companion: Companion
            get() = this

        fun hasInstance() = INSTANCE != null

        fun adCache() = getInstance()

        const val tag = "AdsRepository"

        // Log points of the ad code; they log nothing here.
        fun reset() {}
        fun trace() {}
        fun logger() {}
        fun tick() {}
        fun refresh() {}
        fun onAdStateChanged() {}
        fun onNativeDestroyed() {}
        fun onRewardedAdShown() {}
        fun onInterstitialShown() {}

        /** The self-served (Harbour) types: interstitial and native. */
        const val specialAdKeyA = 21
        /**
         * Listed in interstitialIds, so the AdMob-type path makes a queue for it.
         */
        const val specialAdKeyB = 23

        /** The scene of the interstitial after a connect. */
        const val interstitialSlot = 2

        /**
         * Pangle types 61–67 and 69. pangleIds() returns this list for the queues.
         */
        val premiumKeys = listOf(61, 62, 63, 64, 65, 66, 67, 69)

        fun interstitialIds() = listOf(11, 12, 13, 14, 15, 16, 17, 19, specialAdKeyA, specialAdKeyB)

        fun pangleIds() = premiumKeys

        /**
         * Used with take in the loop, so only the first interstitial type is ever looked at.
         */
        fun interstitialLimit() = 1

        /**
         * The loop looks at two shuffled native types per pass.
         */
        fun pangleLimit() = 2

        /** 3 when the Pangle path serves (nation score 3), else 0 for AdMob. */
        fun getAdProvider() = if (MemoryDataProvider.cachedNationScore == 3) 3 else 0
    }
}
