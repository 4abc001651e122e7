package com.miderex.mangovpn.location.ui.activity

import com.miderex.mangovpn.VpnTestApplication
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import app.ads.AdsRepository
import app.servers.ui.PremiumServersFragment
import app.servers.ui.UnlockServerDialog
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import stubs.ads.Placeholder
import com.google.android.gms.ads.AdActivity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.servers.ui.FreeServersFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.SCREEN_SANDBOX
import com.miderex.mangovpn.ScreenTestSupport.bindVpnService
import com.miderex.mangovpn.ScreenTestSupport.startBackend
import com.miderex.mangovpn.ScreenTestSupport.until
import com.miderex.mangovpn.location.model.CityAndServersVo2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

// A class loader of their own: the app these screens start keeps its singletons (analytics queue,
// attribution, repositories) away from the other test classes.
@Config(application = VpnTestApplication::class, instrumentedPackages = [SCREEN_SANDBOX])
@RunWith(RobolectricTestRunner::class)
class LocationActivityTest {
    @Before
    fun start() {
        startBackend()
        bindVpnService()
    }

    @After
    fun stop() = Backend.stop()

    companion object {
        @JvmStatic @BeforeClass
        fun backendFirst() { startBackend() }
    }

    @Test
    fun freeListShowsTheServersByNationAndReturnsThePickedOne() {
        val activity = Robolectric.buildActivity(LocationActivity::class.java).setup().get()
        val list = activity.supportFragmentManager.fragments.filterIsInstance<FreeServersFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.rv_select_location)
        assertTrue(until { (list.adapter?.itemCount ?: 0) > 1 })
        val adapter = list.adapter!!
        val rows = (0 until adapter.itemCount - 1).map { p ->
            adapter.createViewHolder(list, adapter.getItemViewType(p)).also { adapter.bindViewHolder(it, p) }
        }
        fun text(h: RecyclerView.ViewHolder) =
            (h.itemView.findViewById<TextView>(R.id.tv_title) ?: h.itemView.findViewById(R.id.tv_city_name)).text.toString()
        assertEquals(listOf("United States", "New York-1001", "New York-1002", "Germany", "Frankfurt-1003", "Singapore", "Singapore-1004"),
            rows.map { text(it) })
        val newYork = rows.first { text(it) == "New York-1001" }
        newYork.itemView.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val city = shadowOf(activity).resultIntent.getParcelableExtra<CityAndServersVo2>("city")!!
        assertEquals(101, city.cityId)
    }

    @Test
    fun premiumServerNeedsTheRewardedAdWatchedToItsEnd() {
        Placeholder.playMillis = 1000
        val ads = AdsRepository.getInstance()
        ads.preloadPremiumAds()
        assertTrue(until { ads.hasLoadedSceneAd() })
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationActivity::class.java).putExtra("currentItem", 1)
        val activity = Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get()
        val premium = activity.supportFragmentManager.fragments.filterIsInstance<PremiumServersFragment>().single()
        val list = premium.requireView().findViewById<RecyclerView>(R.id.rvSelectLocation)
        assertTrue(until { (list.adapter?.itemCount ?: 0) > 1 })
        val adapter = list.adapter!!
        val london = (0 until adapter.itemCount - 1).filter { adapter.getItemViewType(it) == 1 }
            .map { adapter.createViewHolder(list, 1).also { h -> adapter.bindViewHolder(h, it) } }
            .first { it.itemView.findViewById<TextView>(R.id.tv_city_name).text == "London-2001" }

        /** Taps the row, then "watch" in the unlock dialog; the ad screen stays up for [millis]. */
        fun watch(millis: Long) {
            london.itemView.performClick()
            assertTrue(until { UnlockServerDialog.getInstance()?.view != null })
            UnlockServerDialog.getInstance()!!.requireView().findViewById<View>(R.id.cl_reward).performClick()
            val ad = Robolectric.buildActivity(AdActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            ad.get().finish()
            val settled = System.currentTimeMillis() + 600
            until { System.currentTimeMillis() > settled }
        }
        watch(300)
        assertFalse(activity.isFinishing)
        ads.preloadPremiumAds()
        assertTrue(until { ads.hasLoadedSceneAd() })
        watch(1500)
        assertTrue(until { activity.isFinishing })
        val city = shadowOf(activity).resultIntent.getParcelableExtra<CityAndServersVo2>("city")!!
        assertEquals(201, city.cityId)
    }
}
