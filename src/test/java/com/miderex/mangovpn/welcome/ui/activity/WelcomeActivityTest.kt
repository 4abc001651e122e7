package com.miderex.mangovpn.welcome.ui.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.ads.Ad
import app.ads.AdsRepository
import app.home2.HomeFragment
import com.google.android.gms.ads.AdActivity
import com.miderex.mangovpn.VpnTestApplication
import com.miderex.mangovpn.home.ui.activity.UsageActivity
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.core.ShadowVpnServiceBuilder
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class], application = VpnTestApplication::class, instrumentedPackages = ["sandbox.WelcomeActivityTest"])
class WelcomeActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun up() {
            System.setProperty("sdk.base.url", Backend.start().url() + "/")
        }

        @AfterClass @JvmStatic
        fun down() {
            System.clearProperty("sdk.base.url")
            Backend.stop()
        }
    }

    @Before
    fun device() = AppDriver.device()

    @Test
    fun launcherReachesTheHomeScreen() {
        val home = AppDriver.launchToHome()
        assertEquals("Auto select", home.findViewById<TextView>(R.id.tvCity).text)
        assertEquals("Connect", home.findViewById<TextView>(R.id.statusText).text)
    }

    @Test
    fun connectFromHomeThenStopOpensTheUsageReport() {
        val servers = AppDriver.servers()
        try {
            val home = AppDriver.launchToHome()
            home.findViewById<View>(R.id.fl_connect).performClick()
            assertTrue(AppDriver.grantVpnPermission(home))
            val status = home.findViewById<TextView>(R.id.statusText)
            assertTrue(status.text.toString(), AppDriver.runUntil(20) { status.text == "Stop" && home.findViewById<View>(R.id.contentView).isShown })
            assertEquals("United States", home.findViewById<TextView>(R.id.tvCity).text)
            // the tun2socks stand-in moves no packets: the session's totals as it counts them, 46 MB down, 3.5 MB up
            VpnTestApplication.service!!.requestTraffic()!!.first.apply { downloaded = 46L shl 20; uploaded = 7L shl 19 }

            home.findViewById<View>(R.id.fl_connect).performClick()
            AppDriver.runUntil(2) { false }
            val fragment = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
            val confirm = fragment.childFragmentManager.findFragmentByTag("ExitDoubleConfirmDialog")!!
            confirm.requireView().findViewById<View>(R.id.tv_right_button).performClick()
            // the disconnect interstitial, closed by the user
            var report: Intent? = null
            assertTrue(AppDriver.runUntil(20) {
                val next = shadowOf(home).nextStartedActivity
                if (next?.component?.className == AdActivity::class.java.name) Robolectric.buildActivity(AdActivity::class.java, next).setup().get().finish()
                if (next?.component?.className == UsageActivity::class.java.name) report = next
                report != null
            })
            assertEquals(0, VpnTestApplication.service!!.getState())
            // the report with a native ad ready in the preload's queues (the session's own may be shown or not
            // loaded yet), then with none
            val natives = listOf(13, 14, 17).map { AdsRepository.getInstance().adQueues[it]!!.second!! }
            natives.forEach { it.clear() }
            val native = Ad.create(17, "", null).also { natives.last().offer(it) }
            assertTrue(AppDriver.runUntil(5) { native.isLoaded() })
            listOf(View.VISIBLE, View.GONE).forEach { ad ->
                val usage = Robolectric.buildActivity(UsageActivity::class.java, report).setup().get()
                assertEquals(ad, usage.findViewById<View>(R.id.fl_ads).visibility)
                assertEquals(listOf("46.00", "MB", "3.50", "MB"), listOf(R.id.tv_download_size, R.id.tv_download_unit,
                    R.id.tv_upload_size, R.id.tv_upload_unit).map { usage.findViewById<TextView>(it).text.toString() })
                // the session lasted seconds
                val time = usage.findViewById<TextView>(R.id.tv_usage_time).text.toString()
                assertTrue(time, time.matches(Regex("00:00:[0-5]\\d")))
            }
        } finally {
            servers.forEach { it.close() }
        }
    }
}
