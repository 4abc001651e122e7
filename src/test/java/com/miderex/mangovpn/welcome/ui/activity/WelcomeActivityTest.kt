package com.miderex.mangovpn.welcome.ui.activity

import android.view.View
import android.widget.TextView
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.VpnTestApplication
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.core.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val home = AppDriver.launchToHome().get()
            assertEquals("Auto select", home.findViewById<TextView>(R.id.tvCity).text)
            assertEquals("Connect", home.findViewById<TextView>(R.id.statusText).text)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    // a sandbox of its own: the process lifecycle counts the activities the other tests leave started
    @Config(instrumentedPackages = ["sandbox.WelcomeActivityTest.background"])
    fun homeGoingToTheBackgroundAndBackMovesTheApp() {
        val home = AppDriver.launchToHome()
        assertTrue(AppApplication.isInForeground())
        home.pause().stop()
        assertTrue(AppDriver.runUntil(2) { !AppApplication.isInForeground() })
        home.restart().resume()
        assertTrue(AppApplication.isInForeground())
    }

    @Test
    fun connectFromHomeThenStopOpensTheUsageReport() {
        val servers = AppDriver.servers()
        try {
            val home = AppDriver.launchToHome().get()
            home.findViewById<View>(R.id.fl_connect).performClick()
            assertTrue(AppDriver.grantVpnPermission(home))
            val status = home.findViewById<TextView>(R.id.statusText)
            assertTrue(status.text.toString(), AppDriver.runUntil(20) { status.text == "Stop" && home.findViewById<View>(R.id.contentView).isShown })
            assertEquals("United States", home.findViewById<TextView>(R.id.tvCity).text)
            assertTrue(ProcessHandle.current().children().count() > 0)

            assertTrue(AppDriver.stopVpn(home) != null)
            assertEquals(0, VpnTestApplication.service!!.getState())
            // the app's teardown ends the helper processes
            assertTrue(AppDriver.runUntil(10) { ProcessHandle.current().children().count() == 0L })
        } finally {
            servers.forEach { it.close() }
        }
    }
}
