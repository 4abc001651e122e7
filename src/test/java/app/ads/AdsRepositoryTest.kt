/*
 * Robolectric tests of AdsRepository's preload and show paths. until runs the main looper in 200
 * ms steps, for up to 20 s, until a check holds. watchAndClose launches whichever full-screen ad
 * activity the last show started, lets it run for a set time and then backs out. The tests cover a
 * connected preload filling an interstitial slot, rewarded ads that pay only when watched to the
 * end, recovery after a failed rewarded load, and a second ad path chosen by the nation score.
 * They also cover self-served ads fetched from a local Backend, cached with an expiry and rotated
 * through their creatives.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.home.MangoRepository
import app.data.MemoryDataProvider
import com.google.android.gms.ads.AdActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ads.Placeholder
import com.miderex.mangovpn.ScreenTestSupport
import com.miderex.mangovpn.VpnTestApplication
import stubs.backend.Backend
import android.widget.TextView
import com.free.vpn.mango.proxy.unblock.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miderex.mangovpn.ads.ui.HarbourInterstitialActivity

// AppApplication with its VPN service bindable (VpnTestApplication), in a sandbox of its own (keyed
// by the class-less package sandbox.*): the preload loop lives for the process and backs off.
@RunWith(RobolectricTestRunner::class)
@Config(application = VpnTestApplication::class, instrumentedPackages = ["sandbox.AdsRepositoryTest"])
class AdsRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use asks getInstance again.
     */
    private val repo get() = AdsRepository.getInstance()

    /** Runs the main looper (ads load and report there) until [check] holds. */
    private fun until(check: () -> Boolean) {
        // A 20 s cap, so a load that never finishes ends in the caller's assertion rather than
        // hanging the run.
        val end = System.currentTimeMillis() + 20000
        while (!check() && System.currentTimeMillis() < end) {
            // Advances the paused main looper's clock so posted and delayed ad callbacks run; the
            // short sleep lets background loads progress in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /** The user sees the full-screen ad the last show started, then closes it after [watchMillis]. */
    private fun watchAndClose(watchMillis: Long): Intent {
        shadowOf(Looper.getMainLooper()).idle()
        // Takes and consumes the intent the show queued, so a later call sees only a newer start.
        val intent = shadowOf(app).nextStartedActivity
        assertNotNull("no ad screen started", intent)
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(watchMillis))
        // Backing out after the watch time is the close whose timing the reward checks measure.
        screen.get().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        return intent
    }

    @Test
    fun whileConnectedThePreloadFillsTheQueueAndASceneInterstitialShowsAndReportsItsClose() {
        // as the home screen does on connect
        MangoRepository.getInstance().setVpnState(1)
        repo.refreshAds()
        // Waits for any loaded ad in the second element of slot 11's queue entry.
        until { repo.adQueues[11]?.second?.any { it.isLoaded() } == true }
        assertTrue(repo.canShowAds())
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        var shown = false
        var closed = false
        // Scene 5 must be served from slot 11, the queue just filled.
        val ad = repo.showComingBackInterstitialAd(5, object : Ad.AdListenerAdapter() {
            override fun onShown(self: Ad) { shown = true }
            override fun onClosed(self: Ad) { closed = true }
        }, home)
        assertEquals(11, ad!!.getSlot())
        // The started screen is the platform ad activity; closing it at once must still deliver
        // both onShown and onClosed.
        assertEquals(AdActivity::class.java.name, watchAndClose(0).component!!.className)
        assertTrue(shown)
        assertTrue(closed)
    }

    @Test
    fun theRewardedUnlockReportsTheRewardOnlyWhenWatchedToItsEnd() {
        // Ads play for 1000 ms, so a 500 ms watch ends early and a 1500 ms watch completes.
        Placeholder.playMillis = 1000
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var rewards = 0
        var failed = -1
        val listener = object : Ad.RewardListener {
            override fun onRewarded() { rewards++ }
            override fun onAdError(errorCode: Int) { failed = errorCode }
        }
        // nothing loaded yet: the unlock fails at once
        repo.showUnlockPremiumServerRewardedAd(activity, listener)
        // The failure arrives synchronously with code 2, before any preload.
        assertEquals(2, failed)

        repo.preloadPremiumAds()
        until { repo.hasLoadedSceneAd() }
        repo.showUnlockPremiumServerRewardedAd(activity, listener)
        watchAndClose(500)
        // Closed at 500 ms of a 1000 ms play, so no reward is paid.
        assertEquals(0, rewards)

        repo.preloadPremiumAds()
        until { repo.hasLoadedSceneAd() }
        repo.showUnlockPremiumServerRewardedAd(activity, listener)
        watchAndClose(1500)
        // Watched for 1500 ms, past the 1000 ms play, so exactly one reward is paid and the used
        // ad leaves no loaded scene ad behind.
        assertEquals(1, rewards)
        assertFalse(repo.hasLoadedSceneAd())
    }

    @Test
    fun aRewardedPreloadThatFailedLoadsOnTheNextPreload() {
        // Every load fails with code 3 until this is reset. The finally resets it even if the wait
        // throws, so the next preload and later tests load normally.
        Placeholder.failCode = 3
        try {
            repo.preloadPremiumAds()
            // the load and its two retries fail
            until { repo.adQueues[15]?.third?.get() == 3 }
        } finally {
            Placeholder.failCode = -1
        }
        // With loads succeeding again, a new preload must reach a loaded scene ad rather than stay
        // failed.
        repo.preloadPremiumAds()
        until { repo.hasLoadedSceneAd() }
        assertTrue(repo.hasLoadedSceneAd())
    }

    @Test
    fun onThePanglePathTheRewardedUnlockReportsItsReward() {
        Placeholder.playMillis = 1000
        // With the cached nation score at 3, the rewarded ad opens a different ad activity from
        // the default path; it is reset to 0 afterwards.
        MemoryDataProvider.cachedNationScore = 3
        try {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            var rewards = 0
            repo.preloadPremiumAds()
            until { repo.hasLoadedSceneAd() }
            repo.showUnlockPremiumServerRewardedAd(activity, object : Ad.RewardListener {
                override fun onRewarded() { rewards++ }
            })
            assertEquals("com.bytedance.sdk.openadsdk.PangleAdActivity", watchAndClose(1500).component!!.className)
            assertEquals(1, rewards)
        } finally {
            MemoryDataProvider.cachedNationScore = 0
        }
    }

    /** The ad cache is Room's: off the main thread. */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** A self-served interstitial as the factory makes it, loaded from the backend stand-in. */
    private fun loadSelfServed(): Ad {
        // Filled by the listener; until polls for it because the load completes asynchronously.
        var loaded: Ad? = null
        // Only onLoad is watched, so a failed load leaves loaded null and the !! below throws once
        // until gives up.
        Ad.create(AdsRepository.specialAdKeyA, "", object : Ad.AdListenerAdapter() {
            override fun onLoad(self: Ad) { loaded = self }
        })
        until { loaded != null }
        return loaded!!
    }

    private fun headlineShown(ad: Ad): String {
        // Shown without an activity; the repository starts its own full-screen screen, which is
        // read from the app's started intents.
        ad.show(null, 0, null, null, true, false)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(HarbourInterstitialActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(HarbourInterstitialActivity::class.java, intent).setup().get()
        // The headline tells which creative the rotation picked.
        val headline = screen.findViewById<TextView>(R.id.ad_headline).text.toString()
        // Tapping close and idling ends this screen before the next show starts.
        ScreenTestSupport.tap(screen.findViewById(R.id.iv_ad_close))
        shadowOf(Looper.getMainLooper()).idle()
        return headline
    }

    @Test
    fun aSelfServedAdIsFetchedCachedShownFullScreenAndAnExpiredOneIsDropped() {
        val backend = Backend.start()
        try {
            // Points self-served ad requests at the local backend before the first fetch.
            FirebaseRemoteConfig.setValue("base_url", backend.url() + "/v1/lightsail/")
            val cache = HarbourAdRepository.get()
            val type = AdsRepository.specialAdKeyA
            assertEquals("Mango Cleaner", headlineShown(loadSelfServed()))
            // cached with its expiry, less the creative shown
            until { io { cache.getAdOf(type) }?.cids?.size == 1 }
            val cached = io { cache.getAdOf(type) }!!
            // A freshly cached ad must expire later than now, or the next load would refetch.
            assertTrue(cached.upin!! > System.currentTimeMillis())
            // an expired cache is dropped for a new fetch, which starts again at the first creative
            io { cache.updateAd(type, cached.apply { upin = System.currentTimeMillis() - 1 }) }
            assertEquals("Mango Cleaner", headlineShown(loadSelfServed()))
            // a valid cache gives the next creative
            until { io { cache.getAdOf(type) }?.cids?.size == 1 }
            assertEquals("Mango Browser", headlineShown(loadSelfServed()))
        } finally {
            // an unstopped stand-in keeps its port from the classes after this one
            Backend.stop()
        }
    }
}
