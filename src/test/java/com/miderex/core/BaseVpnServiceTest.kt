/*
 * Runs AppVpnService through the AIDL binder that its onBind returns, recording every running
 * state the callback reports, in order. A connect reports 1 then 2; a stop adds 3 then 0.
 * ShadowVpnServiceBuilder records what each TUN was built with, and connect() clears it, so a test
 * sees only the builds that its own change caused. tearDown stops the service and waits for state
 * 0, and it clears the static smoothCasting flag, so each test starts stopped.
 */
package com.miderex.core

import android.app.Application
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.vpn.DefaultVpnServiceCallback
import app.vpn.VpnServiceInterface
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.core.model.Proxy
import com.miderex.mangovpn.AppVpnService
import com.miderex.mangovpn.VpnTestApplication
import com.miderex.sdk.exposed.VpnManagerTest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/**
 * The VPN service driven through its own binder, as the SDK drives it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class], application = VpnTestApplication::class, instrumentedPackages = ["sandbox.BaseVpnServiceTest"])
class BaseVpnServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Filled from the callback's thread while the test reads it, so it is a copy-on-write list.
     */
    private val states = CopyOnWriteArrayList<Int>()
    private lateinit var service: AppVpnService
    private lateinit var binder: VpnServiceInterface

    @Before
    fun setUp() {
        // With a null prepare result, VpnService.prepare reports that no user consent is needed.
        ShadowVpnService.setPrepareResult(null)
        ShadowVpnServiceBuilder.reset()
        VpnManagerTest.nativeStandIns(app, 53, 80)
        // the app binds the service while it starts
        until { VpnTestApplication.service != null }
        service = VpnTestApplication.service!!
        // The control-bind action gets the service's binder, which is wrapped as its interface.
        binder = VpnServiceInterface.Stub.asInterface(service.onBind(Intent("com.miderex.core.VPN_SERVICE_ACTION_BIND")))
        binder.registerCallback(object : DefaultVpnServiceCallback() {
            override fun onRunningStateChange(state: Int) { states.add(state) }
        })
    }

    @After
    fun tearDown() {
        binder.stopVpn(1)
        until { service.getState() == 0 }
        // smoothCasting is static on BaseVpnService, so resetting it keeps one test's setFlags
        // from reaching the next.
        BaseVpnService.smoothCasting = false
    }

    private fun until(millis: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            // Runs main-looper tasks due within 50 ms between checks.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        // Only the default 15 s wait fails the test on timeout. A shorter wait just returns false,
        // giving an unwanted state a chance to appear.
        return done().also { if (millis == 15_000L) assertTrue(it) }
    }

    private fun connect() {
        binder.startVpn(null, mutableListOf(Proxy(host = "127.0.0.1", server = "127.0.0.1", port = 1080)), true, null)
        until { states.lastOrNull() == 2 }
        // Clears the records of the first TUN, so establishCount counts only later ones.
        ShadowVpnServiceBuilder.reset()
    }

    /** A new TUN was established, and no stop followed within a second. */
    private fun establishedAgainStillConnected() {
        until { ShadowVpnServiceBuilder.establishCount == 1 }
        // Gives the state list a second to grow past [1, 2]; it must not.
        until(1000) { states.size > 2 }
        assertEquals(listOf(1, 2), states)
        assertEquals(2, service.getState())
    }

    @Test
    fun startWithAProxyBroadcastsConnectedAndShowsItThenStopBroadcastsStopped() {
        connect()
        // the service's notification loop shows the state it reads each second
        until { shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
            .findViewById<TextView>(R.id.notify_title).text == app.getString(R.string.notify_connected) }
        binder.stopVpn(1)
        until { states.lastOrNull() == 0 }
        // A second for any state after 0 to appear; the list must stay 1, 2, 3, 0.
        until(1000) { states.size > 4 }
        assertEquals(listOf(1, 2, 3, 0), states)
    }

    @Test
    fun splitTunnelChangesWhileConnectedEstablishAgainWithTheNewApps() {
        connect()
        binder.setSplitTunnel(mutableListOf("org.example.browser"), null, true)
        establishedAgainStillConnected()
        // The app's own package is allowed along with the chosen browser.
        assertTrue(ShadowVpnServiceBuilder.allowedApps.containsAll(listOf("org.example.browser", app.packageName)))
        ShadowVpnServiceBuilder.reset()
        binder.setSplitTunnel(null, mutableListOf("org.example.game"), true)
        establishedAgainStillConnected()
        // A list of disallowed apps alone leaves the allowed list empty.
        assertTrue(ShadowVpnServiceBuilder.allowedApps.isEmpty() && "org.example.game" in ShadowVpnServiceBuilder.disallowedApps)
    }

    @Test
    fun smoothCastingChangeWhileConnectedEstablishesAgainAllowingBypass() {
        connect()
        binder.setFlags(true, true)
        establishedAgainStillConnected()
        // the casting flag, not the local-network bypass: all traffic still routed into the tunnel
        assertTrue(ShadowVpnServiceBuilder.bypassAllowed)
        // Checked after a new TUN: bypass is allowed, and only the default route is added.
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnServiceBuilder.routes)
    }

    @Test
    fun anActionThatThrowsDoesNotBlockTheNext() {
        // no proxy: the connect action throws on proxies[0] after reporting state 1
        binder.startVpn(null, mutableListOf(), true, null)
        // Only state 1 is reported; the stop that follows must still run and reach 0.
        until { states == listOf(1) }
        binder.stopVpn(1)
        until { states.lastOrNull() == 0 }
    }
}
