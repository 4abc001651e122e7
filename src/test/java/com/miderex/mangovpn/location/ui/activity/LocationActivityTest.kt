/*
 * Tests the server picker, both alone and from the home screen, against the local backend and
 * SOCKS5 listeners on the servers' ports. The backend is started before the class and before each
 * test. After each test, the listeners it opened are closed along with the backend. Rows are bound
 * to holders directly, so every item is checked, while taps go to rows on screen. A VpnService
 * shadow slows protected sockets so pings read as whole milliseconds, and the last test connects
 * through the test application's VPN service.
 */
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
import com.miderex.mangovpn.ScreenTestSupport.startBackend
import com.miderex.mangovpn.ScreenTestSupport.tap
import com.miderex.mangovpn.ScreenTestSupport.until
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.mangovpn.welcome.ui.activity.AppDriver
import org.junit.After
import com.miderex.sdk.exposed.model.Server
import com.miderex.sdk.exposed.VpnStatusListener
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import app.location2.SettingsStore
import kotlinx.coroutines.launch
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
import com.miderex.core.ShadowVpnServiceBuilder
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.net.VpnService
import java.net.Socket
import stubs.socks.Socks5Server
import app.home.MangoRepository
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.VpnManager

// A class loader of their own: the app these screens start keeps its singletons (analytics queue,
// attribution, repositories) away from the other test classes.
@Config(application = VpnTestApplication::class, instrumentedPackages = [SCREEN_SANDBOX], shadows = [ShadowVpnServiceBuilder::class, LocationActivityTest.ShadowNetworkDelay::class])
@RunWith(RobolectricTestRunner::class)
class LocationActivityTest {
    @Before
    fun start() {
        // Each test starts the backend again, since stop shuts it down after every test.
        startBackend()
    }

    // the servers of servers.tsv (1080-1086): what the rows ping and the VPN connects to
    private val standIns = mutableListOf<java.io.Closeable>()

    @After
    fun stop() {
        // Closing the listeners frees their ports for the next test.
        standIns.forEach { it.close() }
        Backend.stop()
    }

    /** The list's rows, each bound to a holder of its own (the feedback footer left out). */
    private fun rows(list: RecyclerView): List<RecyclerView.ViewHolder> {
        // More than one item means at least one row besides the footer has arrived.
        assertTrue(until { (list.adapter?.itemCount ?: 0) > 1 })
        val adapter = list.adapter!!
        // The last position is the footer; every other position is bound to a new holder, whether
        // or not it is on screen.
        return (0 until adapter.itemCount - 1).map { p ->
            adapter.createViewHolder(list, adapter.getItemViewType(p)).also { adapter.bindViewHolder(it, p) }
        }
    }

    /** The row of [list] on the screen that shows [city]. */
    private fun shown(list: RecyclerView, city: String): View {
        var row: View? = null
        // Polls until a laid-out child shows [city]; if none appears within 15 seconds, until
        // returns false and the assert fails.
        assertTrue(until { row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_city_name)?.text == city }; row != null })
        return row!!
    }

    private fun text(h: RecyclerView.ViewHolder) =
        (h.itemView.findViewById<TextView>(R.id.tv_title) ?: h.itemView.findViewById(R.id.tv_city_name)).text.toString()

    private fun freeList(activity: LocationActivity) = activity.supportFragmentManager.fragments
        .filterIsInstance<FreeServersFragment>().single().requireView().findViewById<RecyclerView>(R.id.rv_select_location)

    /**
     * The device's network: a socket the VPN service protects takes the route out, here 30 ms, where
     * 127.0.0.1 answers in under a millisecond (a ping of 0, which the rows show as "NaN").
     */
    @Implements(VpnService::class)
    class ShadowNetworkDelay : ShadowVpnService() {
        @Implementation
        override fun protect(socket: Socket): Boolean = super.protect(socket).also { Thread.sleep(30) }
    }

    companion object {
        @JvmStatic @BeforeClass
        fun backendFirst() { startBackend() }
    }

    @Test
    fun freeListShowsTheServersByNationWithTheirPingAndReturnsThePickedOne() {
        (1080..1083).forEach { standIns += Socks5Server(it) }
        val activity = Robolectric.buildActivity(LocationActivity::class.java).setup().get()
        val rows = rows(freeList(activity))
        // Each nation comes before its cities, in the order the list is given.
        assertEquals(listOf("United States", "New York-1001", "New York-1002", "Germany", "Frankfurt-1003", "Singapore", "Singapore-1004"),
            rows.map { text(it) })
        // each server row shows the delay of a TCP connect to its host and port
        val pings = rows.mapNotNull { it.itemView.findViewById<TextView>(R.id.delay_time_tv) }
        // Each ping must read as digits followed by "ms"; NaN or an empty text keeps the wait
        // going.
        assertTrue(until { pings.all { it.text.matches(Regex("\\d+ms")) } })
        tap(shown(freeList(activity), "New York-1001"))
        // Tapping a free row finishes the picker with RESULT_OK and the city as a parcelable
        // extra.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val city = shadowOf(activity).resultIntent.getParcelableExtra<CityAndServersVo2>("city")!!
        assertEquals(101, city.cityId)
    }

    @Test
    fun premiumServerNeedsTheRewardedAdWatchedToItsEnd() {
        // every server of the list listens, as from the app's start: the premium rows show their ping
        standIns += AppDriver.servers()
        // The placeholder ad plays for 1000 ms, so a shorter watch must not unlock the server.
        Placeholder.playMillis = 1000
        val ads = AdsRepository.getInstance()
        // A rewarded ad must be loaded before the unlock dialog can show one.
        ads.preloadPremiumAds()
        assertTrue(until { ads.hasLoadedSceneAd() })
        // currentItem 1 opens the premium tab.
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationActivity::class.java).putExtra("currentItem", 1)
        val activity = Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get()
        val premium = activity.supportFragmentManager.fragments.filterIsInstance<PremiumServersFragment>().single()
        val list = premium.requireView().findViewById<RecyclerView>(R.id.rvSelectLocation)
        val pings = rows(list).mapNotNull { it.itemView.findViewById<TextView>(R.id.delay_time_tv) }
        // Expects two premium rows, each showing a ping; if the check fails, the message lists the
        // ping texts.
        assertTrue(pings.map { it.text }.toString(), pings.size == 2 && until { pings.all { it.text.matches(Regex("\\d+ms")) } })

        /** Taps the row, then "watch" in the unlock dialog; the ad screen stays up for [millis]. */
        fun watch(millis: Long) {
            tap(shown(list, "London-2001"))
            assertTrue(until { UnlockServerDialog.getInstance()?.view != null })
            tap(UnlockServerDialog.getInstance()!!.requireView().findViewById(R.id.cl_reward))
            // The tap started the ad screen, which is built from that intent and kept up for
            // [millis] of looper time.
            val ad = Robolectric.buildActivity(AdActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            ad.get().finish()
            // Waits 600 ms of wall-clock time so the ad's close callbacks can run.
            val settled = System.currentTimeMillis() + 600
            until { System.currentTimeMillis() > settled }
        }
        // 300 ms is under the 1000 ms play time, so the picker stays open.
        watch(300)
        assertFalse(activity.isFinishing)
        // The first ad was used, so another is loaded before the second try.
        ads.preloadPremiumAds()
        assertTrue(until { ads.hasLoadedSceneAd() })
        // 1500 ms covers the whole play, so the server unlocks and the picker returns city 201.
        watch(1500)
        assertTrue(until { activity.isFinishing })
        val city = shadowOf(activity).resultIntent.getParcelableExtra<CityAndServersVo2>("city")!!
        assertEquals(201, city.cityId)
    }

    @Test
    // a sandbox of its own: the connected home it leaves behind keeps the ad queues to itself
    @Config(instrumentedPackages = ["sandbox.LocationActivityTest"])
    fun serverPickedFromHomeWhileConnectedMakesTheVpnChangeServer() {
        val app = RuntimeEnvironment.getApplication()
        // Opens the device and server listeners that the connection needs.
        standIns += AppDriver.device() + AppDriver.servers()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val actions = CopyOnWriteArrayList<String>()
        val selected = CopyOnWriteArrayList<Int>()
        // Unconfined runs the registration at once on this thread.
        GlobalScope.launch(Dispatchers.Unconfined) {
            VpnManager.registerVpnStatusListener(object : VpnStatusListener {
                override fun onVpnStatusUpdate(uploadedBytes: Long?, downloadedBytes: Long?, vpnStatusText: String?, vpnStatusCode: Int?,
                    errorText: String?, errorCode: Int?, isConnected: Boolean?, timeStamp: Long) {}
                override fun onConnectionClosed(uploadedBytes: Long?, downloadedBytes: Long?, duration: Long?, trafficUsage: Long?,
                    closeReason: String?, closeReasonCode: Int?, invalidPackageName: String?, invalidPackageNameCode: Int?,
                    isFirstPacketException: Boolean?, numberOfEstablishedFailed: Int, timeStamp: Long) {}
                override fun onServerSelected(server: Server) { selected.add(server.serverId) }
                // Keeps only the word after the last underscore, such as SUCCESS or STOP.
                override fun onActionChanged(actionChanged: String) { actions.add(actionChanged.substringAfterLast('_')) }
            })
        }
        // A null prepare result means no consent screen is needed before the VPN starts.
        ShadowVpnService.setPrepareResult(null)
        VpnManager.connect(app, ConnectionConfig.Builder(4).country("us").build())
        // Connecting goes through the test application's VPN service, and up to 40 seconds are
        // allowed.
        assertTrue(until(40) { MangoRepository.getInstance().isConnected && actions.contains("SUCCESS") })

        tap(home.findViewById(R.id.cl_server_list))
        val pick = shadowOf(home).nextStartedActivityForResult
        // The home screen opens the picker for a result with request code 2.
        assertEquals(2, pick.requestCode)
        val locations = Robolectric.buildActivity(LocationActivity::class.java, pick.intent).setup().get()
        tap(shown(freeList(locations), "Frankfurt-1003"))
        // Clearing actions keeps the first connection's SUCCESS from satisfying the next wait, and
        // the selection count taken next means only a newly named server counts.
        actions.clear()
        val picked = selected.size
        // Hands the picker's result back to home, as the system would.
        shadowOf(home).receiveResult(pick.intent, shadowOf(locations).resultCode, shadowOf(locations).resultIntent)
        // the SDK is handed the picked city and connects again; it names the server after its success
        assertTrue(until(40) { MangoRepository.getInstance().isConnected && actions.contains("SUCCESS") && selected.size > picked })
        // The saved config changes to strategy 3 and city 102, the city that was picked.
        assertEquals(listOf(3, 102), SettingsStore.getConnectionConfig()!!.let { listOf(it.connectStrategy, it.cityId) })
        // The last server the SDK names is 1003, the Frankfurt row tapped.
        assertEquals(1003, selected.last())
        VpnManager.disconnect(app)
        // Disconnecting ends with STOP, and the repository no longer reports a connection.
        assertTrue(until { actions.contains("STOP") && !MangoRepository.getInstance().isConnected })
    }
}
