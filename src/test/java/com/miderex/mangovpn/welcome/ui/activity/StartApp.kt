package com.miderex.mangovpn.welcome.ui.activity

import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.ScreenTestSupport
import com.miderex.core.ShadowVpnServiceBinding
import com.miderex.core.ShadowVpnServiceBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

/**
 * The start command (README "Start"): runs the app as a phone would, with the backend stand-in on
 * 127.0.0.1 and the native helpers' stand-ins, follows the launcher to the home screen and prints it.
 * With -Dtap=connect it then taps connect, grants the VPN permission, prints the screen each second
 * for -Dseconds (default 30) and stops the VPN as the user does. At the end it waits until the
 * app's own work has ended the helper processes it started.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBinding::class, ShadowVpnServiceBuilder::class])
class StartApp {
    @Test
    fun start() {
        // The base URL, with its trailing slash, must be set before the app's screens start and
        // read it.
        System.setProperty("sdk.base.url", Backend.start().url() + "/")
        try {
            AppDriver.device()
            val home = AppDriver.launchToHome().get()
            println("=== home screen ===\n" + AppDriver.screen(home.window.decorView))
            if (System.getProperty("tap") == "connect") {
                AppDriver.servers()
                ScreenTestSupport.tap(home.findViewById(R.id.fl_connect))
                println("=== VPN permission " + (if (AppDriver.grantVpnPermission(home)) "granted" else "not asked") + " ===")
                // Integer.getInteger reads -Dseconds and falls back to 30. Each step drives the
                // looper for one second, then prints contentView.
                repeat(Integer.getInteger("seconds", 30)) { second ->
                    AppDriver.runUntil(1) { false }
                    println("=== after ${second + 1} s ===\n" + AppDriver.screen(home.findViewById(R.id.contentView)))
                }
                println("=== stop: " + (if (AppDriver.stopVpn(home) != null) "usage report" else "no usage report") + " ===")
            }
            // Counts this JVM's child processes, which include the native helpers the app started.
            val helpersEnded = AppDriver.runUntil(30) { ProcessHandle.current().children().count() == 0L }
            println("=== native helpers " + (if (helpersEnded) "ended" else "still running") + " ===")
        } finally {
            // The backend is stopped even when a step throws.
            Backend.stop()
        }
    }
}
