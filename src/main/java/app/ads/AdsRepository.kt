package app.ads

import app.ads.pangle.PangleRepository
import app.data.MemoryDataProvider
import app.firebase.FirebaseRepository
import app.home.MangoRepository
import kotlin.jvm.internal.Ref
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class AdsRepository {

    /**
     * Ad loading loop. Periodically loads banner, native, interstitial, and reward ads
     * for enabled ad IDs, managing queue capacity and retry intervals.
     */
    private suspend fun adLoadJob(scope: CoroutineScope) {
        // Initialize ad unit configuration lists if empty
        if (COUNTRY_CODES.isEmpty()) COUNTRY_CODES.addAll(listOf(11))
        if (INTERSTITIAL_KEYS.isEmpty()) INTERSTITIAL_KEYS.addAll(listOf(14, 17))
        if (PANGLE_KEYS.isEmpty()) PANGLE_KEYS.addAll(listOf(16))

        var shouldError = false

        while (running) {
            if (!shouldLoad()) {
                return
            }

            // Check whether the VPN is connected
            vpnConnected.set(MangoRepository.instance.isConnected)
            // Without a VPN connection no ads are requested and the pass falls through to the
            // backoff wait below.
            shouldError = if (!vpnConnected.get()) {
                true
            } else {
                val ads = MemoryDataProvider.cachedNationScore
                // A cachedNationScore of 3 selects the Pangle path; any other value uses the
                // interstitial/native/banner path.
                if (ads != 3) {
                    // === Preference-based ad loading path ===
                    if (adQueues.size == 0) {
                        for (key in AdsRepository.interstitialIds()) {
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
                        val interstitialSlice = COUNTRY_CODES.take(AdsRepository.interstitialLimit())
                            .filter { it.isEnabledAd() }
                        // Shuffling before take spreads native preloads across keys instead of
                        // always favouring the first ones.
                        val nativeSlice = INTERSTITIAL_KEYS.shuffled().take(AdsRepository.pangleLimit())
                            .filter { it.isEnabledAd() }
                        val bannerSlice = PANGLE_KEYS.filter { it.isEnabledAd() }

                        // Show interstitial ads
                        for (adId in interstitialSlice) {
                            // The break after the first enabled id means at most one ad of each
                            // kind is handled per pass; skipped ids are not retried until the next
                            // pass.
                            if (!enabled) continue
                            AdsRepository.tick()
                            val adUnitId = adId.getAdUnitId()
                            showInterstitial(scope, adId, adUnitId)
                            break
                        }

                        // Preload native ads
                        for (adId in nativeSlice) {
                            if (!enabled) continue
                            val adUnitId = adId.getAdUnitId()
                            preloadNativeAds(scope, adId, adUnitId)
                            break
                        }

                        // Preload interstitial ads
                        for (adId in bannerSlice) {
                            if (!enabled) continue
                            val adUnitId = adId.getAdUnitId()
                            preloadInterstitialAds(scope, adId, adUnitId)
                            break
                        }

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
                        if (61.isEnabledAd()) {
                            // One of the three ids is picked at random, but the block only runs
                            // when 61 is enabled; 62 and 69 are not checked on their own.
                            val nativeId = listOf(61, 62, 69).shuffled()[0]
                            PangleRepository.instance.preloadAdWithQueueReset(
                                nativeId,
                                nativeId.getAdUnitId()
                            )
                        }
                        if (67.isEnabledAd()) {
                            val interstitialId = listOf(67, 64).shuffled()[0]
                            PangleRepository.instance.preloadAdWithFlagReset(
                                interstitialId,
                                interstitialId.getAdUnitId()
                            )
                        }
                        if (66.isEnabledAd()) {
                            PangleRepository.instance.preloadRewardedAds(66, 66.getAdUnitId())
                        }
                        false
                    }
                }.also {
                    // A successful or attempted pass resets the backoff index, and the fixed
                    // one-second delay paces the loop between passes.
                    current = 0
                    delay(1000)
                }
            }

            if (shouldError) {
                // Adjust current to stay within powerBase bounds
                current = if (current >= powerBase.size - 1) powerBase.size - 1 else current

                runCatching {
                    // Launch job that waits for the delay
                    val retryJob = GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
                        // powerBase holds seconds, so an entry of 5 waits 5000 ms before the next
                        // pass.
                        val millis = powerBase[current] * 1000L
                        delay(millis)
                    }

                    // Cache the job in nativeAdHolder
                    if (nativeAdHolder == null) {
                        nativeAdHolder = JobHolder(-1, retryJob)
                    } else {
                        nativeAdHolder?.job = retryJob
                    }

                    // The loop blocks here until the retry delay ends or the job is cancelled from
                    // elsewhere; runCatching absorbs the CancellationException that join throws in
                    // that case.
                    nativeAdHolder?.job?.join()
                }

                // If the cached job is cancelled, reset counters and handle cancellation
                if (nativeAdHolder?.job?.isCancelled == true) {
                    current = 0
                    handleCancelled(nativeAdHolder?.type)
                }

                // Each consecutive failure moves one step further along powerBase; the clamp above
                // keeps the index on the last entry once the table is exhausted.
                current += 1
            }
        }
    }

    /**
     * Acquires a permit from the ad's semaphore, creates the ad and adds it
     * to the ad queue for later display.
     */
    private fun preloadBannerJob(adId: Int, adUnit: String, callback: Ad.AdListenerAdapter?) {
        val maxAds = adQueues[adId]
        // The semaphore has one permit, so a second preload for the same id is skipped while one
        // is still outstanding.
        if (maxAds?.first?.tryAcquire() != true) return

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
        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            ErrorHolder(errorCode)
            // The failure code is published through the shared IntRef before the retry, so the
            // caller sees the latest code even if load fails again.
            this.errorCode.element = errorCode
            // Passing this listener back into load retries on every failure, with no limit in this
            // class.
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

        override fun onError(errorCode: Int) {
            setLastEvent(errorCode)
            wakeup(adId, FirebaseRepository.instance.interval)
            val queue = adQueues[adId]
            // Releasing the permit lets a new preload for this id start after the failure.
            closeAdSafely(queue?.first)

            // Up to five failures with codes other than 3, 6 or 7 only bump the load count; beyond
            // that, or for those codes, a delayed retry is scheduled.
            if (failureCount.get() < 5 && errorCode != 3 && errorCode != 6 && errorCode != 7) {
                addLoadCount(adId)
            } else {
                retryLoad(adId, MemoryDataProvider.timeoutSeconds)
            }

            AdsRepository.tick()
            BannerLoadResultHolder(this, errorCode)
        }

        override fun onClosed(self: Ad) {
            val queue = adQueues[adId]
            queue?.second?.remove(self)
            onAdQueueChanged()
        }

        override fun onAdClicked() {}

        override fun onShown(self: Ad) {
            // A shown ad resets the id's counter and removes its queue entry.
            adQueues[adId]?.third?.getAndSet(0)
            toastNativeOrBannerAds()
            onAdQueueChanged()
            removeQueue(adId)
        }

        override fun onDismiss() {
            wakeup()
            adQueues[adId]?.third?.getAndSet(0)
            val queue = adQueues[adId]
            closeAdSafely(queue?.first)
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

        override fun onError(errorCode: Int) {
            setLastEvent(errorCode)
            wakeup(adId, FirebaseRepository.instance.interval)
            val queue = adQueues[adId]
            closeAdSafely(queue?.first)

            if (failureCount.get() < 5 && errorCode != 3 && errorCode != 6 && errorCode != 7) {
                addLoadCount(adId)
            } else {
                retryLoad(adId, MemoryDataProvider.timeoutSeconds)
            }

            AdsRepository.tick()
            InterstitialLoadResultHolder(this, errorCode)
        }

        override fun onClosed(self: Ad) {
            val queue = adQueues[adId]
            queue?.second?.remove(self)
            // compareAndSet only flips adsAllowed from false to true, so closing a rewarded ad
            // never clears it.
            if (self.isRewarded) adsAllowed.compareAndSet(false, true)
            refreshInterstitialState()
            onAdQueueChanged()
        }

        override fun onAdClicked() {}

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
            closeAdSafely(queue?.first)
        }

        /** Holder class for load result data */
        inner class InterstitialLoadResultHolder(
            private val listener: InterstitialLoadListener,
            private val code: Int
        )
    }
}
