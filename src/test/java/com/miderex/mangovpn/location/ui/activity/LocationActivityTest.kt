package com.miderex.mangovpn.location.ui.activity

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.servers.ui.FreeServersFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.ScreenTestSupport.bindVpnService
import com.miderex.mangovpn.ScreenTestSupport.startBackend
import com.miderex.mangovpn.ScreenTestSupport.until
import com.miderex.mangovpn.location.model.CityAndServersVo2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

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
        println("DEBUG rows " + rows.map { text(it) })
        val newYork = rows.first { text(it) == "New York-1001" }
        val ping = newYork.itemView.findViewById<TextView>(R.id.delay_time_tv)
        println("DEBUG ping " + until { ping.text.endsWith("ms") } + " " + ping.text)
        newYork.itemView.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val city = shadowOf(activity).resultIntent.getParcelableExtra<CityAndServersVo2>("city")!!
        assertEquals(101, city.cityId)
    }
}
