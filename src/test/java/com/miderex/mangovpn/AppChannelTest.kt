/*
 * Checks that starting the app reads the install referrer from the Play Store and saves the
 * channel it carries. The test registers the store with a referrer string. It then runs the main
 * looper until AppApplication.channelBundle is set or 20 seconds pass. Last, it compares the
 * bundle's type and the saved channel and subchannel.
 */
package com.miderex.mangovpn

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.attribution.installPlayStore
import app.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The manifest's AppApplication, its VPN service bindable as on a device (VpnTestApplication), in a
// sandbox of its own (keyed by the class-less package sandbox.*): attribution runs once a process.
@RunWith(RobolectricTestRunner::class)
@Config(application = VpnTestApplication::class, instrumentedPackages = ["sandbox.AppChannelTest"])
class AppChannelTest {
    @Test
    fun appStartResolvesThePlayReferrerAndAppliesTheChannel() {
        // The Play Store is there before the app's attribution asks it (after preloadServers).
        val app = ApplicationProvider.getApplicationContext<Application>()
        installPlayStore(app, "utm_source=adnet&utm_campaign=spring")
        // The 20 second limit is wall-clock time; each round idles the looper and then sleeps 20
        // ms, so attribution work on other threads can post back to the looper.
        val end = System.currentTimeMillis() + 20000
        while (AppApplication.channelBundle.value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The non-null assertion fails here if the loop timed out with no bundle; the expected
        // channel and subchannel are the utm_source and utm_campaign of the referrer above.
        assertEquals(3, AppApplication.channelBundle.value!!.getInt("type"))
        assertEquals("adnet", AppPreferences.getChannel())
        assertEquals("spring", AppPreferences.getSubchannel())
    }
}
