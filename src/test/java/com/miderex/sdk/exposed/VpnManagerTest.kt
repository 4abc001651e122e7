/*
 * Runs VpnManager's connect, disconnect, change-server and server-list calls end to end under
 * Robolectric. setUp points the SDK at a local backend through the sdk.base.url property and
 * installs two shell scripts as the app's native libraries. It also registers a listener that
 * records every action and every selected server. Each test calls VpnManager, then polls with
 * waitFor, which runs the main looper until an action has been recorded often enough. tearDown
 * destroys the service and closes the backend and every listening socket the instance opened.
 */
package com.miderex.sdk.exposed

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import androidx.test.core.app.ApplicationProvider
import com.miderex.core.ShadowVpnServiceBuilder
import com.miderex.mangovpn.ScreenTestSupport
import com.miderex.mangovpn.VpnTestApplication
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.Backend
import stubs.socks.DnsResponder
import stubs.socks.HttpResponder
import stubs.socks.Socks5Server
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The app's connect, disconnect and change-server calls, against the backend and SOCKS stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class], application = VpnTestApplication::class, instrumentedPackages = ["sandbox.VpnManagerTest"])
class VpnManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Callbacks add entries while waitFor counts them; a CopyOnWriteArrayList lets the counting
     * iterate without a ConcurrentModificationException.
     */
    private val actions = CopyOnWriteArrayList<String>()
    /**
     * Every server reported as selected, in order; the connect test reads the last one.
     */
    private val selected = CopyOnWriteArrayList<Server>()
    // The servers of servers.tsv listen here
    private val servers = (1080..1083).map { Socks5Server(it) }
    // what the QoS probes reach through the SOCKS stand-in: DNS, the web check and /status.json on :800
    private val responders = listOf(DnsResponder(0, emptyMap()), HttpResponder(0), HttpResponder(800))

    @Before
    fun setUp() {
        // Backend.start gives the URL the SDK is pointed at through this property; tearDown clears
        // the property and stops the backend.
        System.setProperty("sdk.base.url", Backend.start().url() + "/")
        // With a null prepare result, VpnService.prepare reports the permission as already
        // granted, so connecting needs no consent screen.
        ShadowVpnService.setPrepareResult(null)
        ShadowVpnServiceBuilder.reset()
        // Hands over the ports of the DNS responder and the first web responder, which the
        // scripts' redirect sends those probes to.
        nativeStandIns(app, (responders[0] as DnsResponder).port, (responders[1] as HttpResponder).port)
        // as AppApplication registers it: the bind completes on the main looper
        GlobalScope.launch(Dispatchers.Unconfined) {
            VpnManager.registerVpnStatusListener(object : VpnStatusListener {
                override fun onVpnStatusUpdate(uploadedBytes: Long?, downloadedBytes: Long?, vpnStatusText: String?, vpnStatusCode: Int?,
                    errorText: String?, errorCode: Int?, isConnected: Boolean?, timeStamp: Long) {}
                override fun onConnectionClosed(uploadedBytes: Long?, downloadedBytes: Long?, duration: Long?, trafficUsage: Long?,
                    closeReason: String?, closeReasonCode: Int?, invalidPackageName: String?, invalidPackageNameCode: Int?,
                    isFirstPacketException: Boolean?, numberOfEstablishedFailed: Int, timeStamp: Long) {}
                override fun onServerSelected(server: Server) { selected.add(server) }
                override fun onActionChanged(actionChanged: String) { actions.add(actionChanged) }
            })
        }
        waitFor("com.miderex.vpnsdk.ACTION_VPN_STOP") // bound: the service reports state 0
        // Drops the STOP seen while binding, so each test counts only the actions its own calls
        // cause; the single-DISCONNECTING check in the change test relies on this.
        actions.clear()
    }

    @After
    fun tearDown() {
        VpnTestApplication.service?.onDestroy()
        (servers + responders).forEach { it.close() }
        System.clearProperty("sdk.base.url")
        Backend.stop()
    }

    /**
     * Polls for up to 40 s, each round 50 ms of looper time plus 50 ms of sleep, until the action
     * has been recorded at least count times, then asserts. With count 0 the body runs once and
     * the assert holds, which the disconnect test uses as a plain pump.
     */
    private fun waitFor(action: String, count: Int = 1) {
        val end = System.currentTimeMillis() + 40000
        do {
            // the main looper's clock moves with real time, for the delays the flows take on Main
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        } while (actions.count { it == action } < count && System.currentTimeMillis() < end)
        assertTrue("$action not $count times in $actions", actions.count { it == action } >= count)
    }

    @Test
    fun connectToAUsServerThenDisconnect() {
        VpnManager.connect(app, ConnectionConfig.Builder(4).country("us").build())
        waitFor("com.miderex.vpnsdk.ACTION_VPN_SUCCESS")
        // the server it took is named after the success
        assertTrue(ScreenTestSupport.until { selected.isNotEmpty() })
        assertEquals("us", selected.last().abbreviation)
        // the replace session, then the tunnel, shown by the foreground notification
        assertTrue(ShadowVpnServiceBuilder.establishCount >= 2)
        assertNotNull(shadowOf(VpnTestApplication.service).lastForegroundNotification)
        VpnManager.disconnect(app)
        waitFor("com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING")
        waitFor("com.miderex.vpnsdk.ACTION_VPN_STOP")
        // the service's teardown ends in state 0
        val end = System.currentTimeMillis() + 10000
        // Pumps through waitFor with count 0 until the state reaches 0 or ten seconds pass; the
        // assert then reports the last state.
        while (VpnTestApplication.service!!.getState() != 0 && System.currentTimeMillis() < end) waitFor("-", 0)
        assertEquals(0, VpnTestApplication.service!!.getState())
    }

    @Test
    fun changeServerStopsThenConnectsToTheNewCountry() {
        VpnManager.connect(app, ConnectionConfig.Builder(4).country("us").build())
        waitFor("com.miderex.vpnsdk.ACTION_VPN_SUCCESS")
        VpnManager.changeServer(app, ConnectionConfig.Builder(4).country("de").build())
        // The count is 2 because the first SUCCESS came from the us connect and the list still
        // holds it.
        waitFor("com.miderex.vpnsdk.ACTION_VPN_SUCCESS", 2)
        // stopped first, then connected again and the server it took reported
        assertEquals(listOf("com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING"), actions.filter { it.endsWith("DISCONNECTING") })
        // lastIndexOf takes the reconnect's CONNECTING, not the first connect's, so this checks
        // the order within the change.
        assertTrue(actions.indexOf("com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING") < actions.lastIndexOf("com.miderex.vpnsdk.ACTION_VPN_CONNECTING"))
        assertEquals(2, VpnTestApplication.service!!.getState())
    }

    @Test
    fun apiGetServersGivesTheNormalAndPremiumLists() = runBlocking {
        val list = VpnManager.apiGetServers()!!
        // containsAll lets the normal list hold more ids, while the premium list must match
        // exactly after sorting, so an answer of 2002, 2001 also passes.
        assertTrue(list.normalServers!!.map { it.serverId }.containsAll(listOf(1001, 1002, 1003)))
        assertEquals(listOf(2001, 2002), list.premiumServers!!.map { it.serverId }.sorted())
    }

    companion object {
        /** libabcd.so is the SOCKS5 stand-in, its DNS and web check sent to these ports; libbcde.so is the tun2socks stand-in that takes the tun descriptor. */
        fun nativeStandIns(app: Application, dnsPort: Int, webPort: Int) {
            val dir = Files.createTempDirectory("lib").toFile()
            // Comma-separated from=to pairs that send a DNS server and a web host to the local
            // host at the given ports; for example, dnsPort 5300 makes the first pair end in
            // :5300.
            val redirect = "8.8.4.4:53=127.0.0.1:$dnsPort,172.217.10.78=127.0.0.1:$webPort"
            // The running java binary, so the scripts start the same JVM with the test classpath.
            val java = ProcessHandle.current().info().command().get()
            // Kotlin reads $@ as plain text, not as a template. So this script, like the escaped
            // \$@ below, forwards its own arguments as "$@" to the main class, with the redirect
            // set as a system property.
            File(dir, "libabcd.so").writeText("#!/bin/sh\nexec $java -D${Socks5Server.REDIRECT}=$redirect -cp ${System.getProperty("java.class.path")} stubs.socks.Socks5Server \"$@\"\n")
            File(dir, "libbcde.so").writeText("#!/bin/sh\nexec $java -cp ${System.getProperty("java.class.path")} stubs.socks.Tun2Socks \"\$@\"\n")
            dir.listFiles()!!.forEach { it.setExecutable(true) }
            // With nativeLibraryDir pointing here, libabcd.so and libbcde.so in the app's native
            // library directory are these scripts.
            app.applicationInfo.nativeLibraryDir = dir.absolutePath
        }
    }
}
