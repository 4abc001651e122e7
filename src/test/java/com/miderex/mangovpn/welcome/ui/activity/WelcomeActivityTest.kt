package com.miderex.mangovpn.welcome.ui.activity

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.ads.Ad
import app.ads.AdsRepository
import app.home2.LoadingFragment3
import com.google.android.gms.ads.AdActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.ScreenTestSupport
import com.miderex.mangovpn.VpnTestApplication
import com.miderex.mangovpn.home.ui.activity.UsageActivity
import com.miderex.mangovpn.ratingstar.RatingBar
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.core.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ads.Placeholder
import stubs.backend.Backend
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class], application = VpnTestApplication::class, instrumentedPackages = ["sandbox.WelcomeActivityTest"])
class WelcomeActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun up() {
            System.setProperty("sdk.base.url", Backend.start().url() + "/")
            // Pointing base_log_url at the backend lets the tests read the logs the app uploads
            // through Backend.get().logs.
            FirebaseRemoteConfig.setValue("base_log_url", Backend.get().url())
        }

        @AfterClass @JvmStatic
        fun down() {
            System.clearProperty("sdk.base.url")
            Backend.stop()
        }
    }

    private lateinit var device: List<Closeable>

    @Before
    fun device() { device = AppDriver.device() }

    @After
    fun close() {
        // the helpers the start's server pre-test runs end with it, not with this JVM
        AppDriver.runUntil(30) { ProcessHandle.current().children().count() == 0L }
        device.forEach { it.close() }
    }

    @Test
    fun launcherReachesTheHomeScreen() {
        // what the start runs on its threads (the server pre-test with its native helper) ends without a crash
        val crashes = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Any uncaught exception on any thread during the launch is collected instead of ending
        // the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val home = AppDriver.launchToHome().get()
            assertEquals("Auto select", home.findViewById<TextView>(R.id.tvCity).text)
            assertEquals("Connect", home.findViewById<TextView>(R.id.statusText).text)
        } finally {
            // The old handler is restored even when the launch assertions fail.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // An empty list shows that no background thread crashed during the launch.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    // a sandbox of its own (a package name the class's does not hold): the process lifecycle counts the
    // activities the other tests leave started
    @Config(instrumentedPackages = ["sandbox.ComingBackToTheApp"])
    fun comingBackToTheAppShowsTheInterstitialOnlyWhileConnected() {
        val servers = AppDriver.servers()
        try {
            val home = AppDriver.launchToHome()
            // Sends home to the background and back. Returns true only if the loading dialog
            // appeared and an AdActivity was started after it.
            fun backgroundAndBack(): Boolean {
                home.pause().stop()
                // isInForeground must turn false first, or the resume would not count as coming
                // back.
                assertTrue(AppDriver.runUntil(2) { !AppApplication.isInForeground() })
                home.restart().resume()
                assertTrue(AppApplication.isInForeground())
                // the 1.5 s loading dialog, then the interstitial, or nothing
                val loading = AppDriver.runUntil(3) { home.get().supportFragmentManager.fragments.any { it is LoadingFragment3 } }
                var ad: Intent? = null
                // Started intents that are not AdActivity are taken and dropped while waiting. The
                // wait lasts 5 s after a loading dialog and 2 s without one.
                AppDriver.runUntil(if (loading) 5 else 2) { ad = shadowOf(home.get()).nextStartedActivity?.takeIf { it.component?.className == AdActivity::class.java.name }; ad != null }
                ad?.let { Robolectric.buildActivity(AdActivity::class.java, it).setup().get().finish() }
                return loading && ad != null
            }
            // While disconnected, coming back shows no interstitial.
            assertFalse(backgroundAndBack())

            ScreenTestSupport.tap(home.get().findViewById(R.id.fl_connect))
            assertTrue(AppDriver.grantVpnPermission(home.get()))
            assertTrue(AppDriver.runUntil(20) { home.get().findViewById<TextView>(R.id.statusText).text == "Stop" })
            // connected for as long as the next interstitial takes to load
            assertTrue(AppDriver.runUntil(10) { AdsRepository.getInstance().canShowAds() })
            assertTrue(backgroundAndBack())
            // the ad closed, home is back: its return-to-app flow ended and the VPN stays on
            assertTrue(AppDriver.runUntil(2) { !AppApplication.vpnPendingStart })
            assertEquals("Stop", home.get().findViewById<TextView>(R.id.statusText).text)
            // Stopping still leads to the usage report after the return-to-app flow.
            assertTrue(AppDriver.stopVpn(home.get()) != null)
        } finally {
            servers.forEach { it.close() }
        }
    }

    @Test
    fun connectFromHomeThenStopOpensTheUsageReport() {
        val servers = AppDriver.servers()
        try {
            val home = AppDriver.launchToHome().get()
            assertTrue(AppDriver.connect(home))
            // the country of the server the auto pick took (the probes on loopback rank them by timing)
            assertTrue(home.findViewById<TextView>(R.id.tvCity).text in listOf("United States", "Germany", "Singapore"))
            // Child processes exist while connected, which shows the native helpers were started.
            assertTrue(ProcessHandle.current().children().count() > 0)
            // the tun2socks stand-in moves no packets: the session's totals as it counts them, 46 MB down, 3.5 MB up
            VpnTestApplication.service!!.requestTraffic()!!.first.apply { downloaded = 46L shl 20; uploaded = 7L shl 19 }

            val report = AppDriver.stopVpn(home)
            assertTrue(report != null)
            assertEquals(0, VpnTestApplication.service!!.getState())
            // the app's teardown ends the helper processes (the auto pick's probes end on their own)
            assertTrue(AppDriver.runUntil(30) { ProcessHandle.current().children().count() == 0L })
            // the SDK's connect-start, connection overview and disconnect logs reach the backend
            assertTrue(AppDriver.runUntil(70) { Backend.get().logs.map { it.type }.containsAll(listOf("cstart", "conn", "disc")) })
            // the report with a native ad ready in the preload's queues (the session's own may be shown or not
            // loaded yet), then with none
            val natives = listOf(13, 14, 17).map { AdsRepository.getInstance().adQueues[it]!!.second!! }
            natives.forEach { it.clear() }
            val native = Ad.create(17, "", null).also { natives.last().offer(it) }
            assertTrue(AppDriver.runUntil(5) { native.isLoaded() })
            // The first report built takes the one loaded ad and shows fl_ads; the second finds
            // the queues empty and hides it.
            listOf(View.VISIBLE, View.GONE).forEach { ad ->
                val usage = Robolectric.buildActivity(UsageActivity::class.java, report).setup().get()
                assertEquals(ad, usage.findViewById<View>(R.id.fl_ads).visibility)
                assertEquals(listOf("46.00", "MB", "3.50", "MB"), listOf(R.id.tv_download_size, R.id.tv_download_unit,
                    R.id.tv_upload_size, R.id.tv_upload_unit).map { usage.findViewById<TextView>(it).text.toString() })
                // the session lasted seconds
                val time = usage.findViewById<TextView>(R.id.tv_usage_time).text.toString()
                // 00:00:[0-5]\d accepts only durations under one minute.
                assertTrue(time, time.matches(Regex("00:00:[0-5]\\d")))
            }
            // the app's rating from the report reaches the backend: the upload loop, idle, waits up to 64 s
            // for its next pass, which sends the rows before it 3 s apart
            val stars = Robolectric.buildActivity(UsageActivity::class.java, report).setup().get().findViewById<RatingBar>(R.id.ad_stars)
            assertTrue(AppDriver.runUntil(5) { stars.width > 0 })
            // The touch lands one pixel inside the bar's right end. The 120 s wait covers the idle
            // wait of up to 64 s plus the 3 s spacing between rows.
            stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stars.width - 1f, 1f, 0))
            assertTrue(AppDriver.runUntil(120) { Backend.get().logs.any { it.type == "rate" } })
        } finally {
            servers.forEach { it.close() }
        }
    }

    @Test
    // a sandbox of its own: the logs its session leaves in the app's upload queue would stand before the
    // next session's, whose rating then waits past its upload pass
    @Config(instrumentedPackages = ["sandbox.StopWithNoAd"])
    fun stopWithNoAdToShowStillEndsTheVpn() {
        // as when the device gets no ad: nothing fills, and nothing loaded before stays
        Placeholder.failCode = 3
        val servers = AppDriver.servers()
        try {
            val home = AppDriver.launchToHome().get()
            assertTrue(AppDriver.connect(home))
            // Emptying every queue after connecting removes ads loaded earlier, so the stop finds
            // none to show.
            AdsRepository.getInstance().adQueues.values.forEach { it.second?.clear() }

            assertTrue(AppDriver.stopVpn(home) != null)
            assertEquals(0, VpnTestApplication.service!!.getState())
            // Within 5 s the status returns to Connect, so a stop with no ad still finishes.
            assertTrue(AppDriver.runUntil(5) { home.findViewById<TextView>(R.id.statusText).text == "Connect" })
        } finally {
            Placeholder.failCode = -1
            servers.forEach { it.close() }
        }
    }
}
