package com.miderex.mangovpn.welcome.ui.activity

import android.widget.TextView
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.core.ShadowVpnServiceBinding
import com.miderex.core.ShadowVpnServiceBuilder
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBinding::class, ShadowVpnServiceBuilder::class])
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
        assertEquals("Connect", home.findViewById<TextView>(R.id.connectButton).text)

    }
}
