package com.miderex.mangovpn.welcome.ui.activity

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.ads.AdsRepository
import app.home2.HomeFragment
import com.google.android.gms.ads.AdActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miderex.mangovpn.VpnTestApplication
import com.miderex.mangovpn.home.ui.activity.UsageActivity
import com.miderex.mangovpn.ratingstar.RatingBar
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
            FirebaseRemoteConfig.setValue("base_log_url", Backend.get().url())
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
            // the SDK's connect-start and disconnect logs reach the backend, and the app's rating (no native
            // ad ready, whose stars share the report's id)
            assertTrue(AppDriver.runUntil(70) { Backend.get().logs.map { it.type }.containsAll(listOf("cstart", "disc")) })
            listOf(13, 14, 17).forEach { AdsRepository.getInstance().adQueues[it]!!.second!!.clear() }
            val stars = Robolectric.buildActivity(UsageActivity::class.java, report).setup().get().findViewById<RatingBar>(R.id.ad_stars)
            assertTrue(AppDriver.runUntil(5) { stars.width > 0 })
            stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stars.width - 1f, 1f, 0))
            assertTrue(AppDriver.runUntil(70) { Backend.get().logs.any { it.type == "rate" } })
        } finally {
            servers.forEach { it.close() }
        }
    }
}
