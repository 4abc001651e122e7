// Uses installPlayStore from app/attribution/InstallReferrerSourceTest.kt.
package com.miderex.attribution

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.attribution.ChannelRepository
import app.attribution.installPlayStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.AttributionConfig

/** Collects the channel bundles ChannelManager delivers. */
class Delivered : ChannelListener {
    /**
     * A copy-on-write list, so await() can read while a callback on another thread adds a bundle.
     */
    val bundles = CopyOnWriteArrayList<Bundle>()
    override fun onGetChannel(bundle: Bundle) { bundles.add(bundle) }
    /**
     * Only channel bundles are collected; this callback is ignored.
     */
    override fun onGetKochava(bundle: Bundle) {}

    /** Waits up to [ms] for a bundle, running the main looper when [idle] (referrer client, Kochava). */
    fun await(ms: Long, idle: Boolean = true): Bundle? {
        // Polls every 20 ms until a bundle arrives or ms have passed, then returns the first
        // bundle or null; 1000 gives about 50 polls.
        val end = System.currentTimeMillis() + ms
        while (bundles.isEmpty() && System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks posted there; with idle false they never run.
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return bundles.firstOrNull()
    }
}

// The attribution tasks and the stored channel live for the process: both starts run in one test.
// A plain Application: AppApplication would start attribution itself, before the referrer is set.
// A sandbox of its own too (keyed by the class-less package sandbox.*): in a shared one an earlier
// class's AppApplication has already called init, and init runs once a process.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["sandbox.ChannelManagerTest"])
class ChannelManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun firstStartStoresThePlayReferrerAndSecondStartReadsIt() {
        // Counts how often the referrer is asked; the second start must not ask again.
        var asked = 0
        installPlayStore(app, "utm_source=adnet&utm_campaign=spring") { asked++ }
        // A 5000 ms timeout leaves the referrer answer ample time to arrive before a default
        // bundle would be sent.
        val config = AttributionConfig.Builder().enableInstallReferrer().enableKochava("guid").setTimeout(5000L).build()
        val first = Delivered()
        ChannelManager.init(app, true, config, null, first)

        val bundle = first.await(10_000)!!
        // Type 3, with channel and sub_channel taken from utm_source and utm_campaign: adnet and
        // spring.
        assertEquals(3, bundle.getInt("type"))
        assertEquals("adnet", bundle.getString("channel"))
        assertEquals("spring", bundle.getString("sub_channel"))
        // The repository flows are awaited for their first non-null value, for up to 5 s.
        runBlocking {
            withTimeout(5000) {
                assertEquals("adnet", ChannelRepository.installChannel.first { it != null })
                assertEquals("spring", ChannelRepository.subChannel.first { it != null })
            }
        }

        val second = Delivered()
        // The second argument is false here and true in the first start; this start must work from
        // the stored channel.
        ChannelManager.init(app, false, config, null, second)
        // No bundle within a second, and the referrer asked only once in all: this start gives its
        // listener nothing.
        assertEquals(null, second.await(1000))
        assertEquals(1, asked)
        assertEquals("adnet", runBlocking { ChannelRepository.installChannel.first() })
    }
}

// A sandbox of its own (instrumentedPackages) so the one-shot tasks are fresh. The main looper is
// never run, so neither the referrer client nor Kochava answers.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["app.attribution"])
class ChannelTimeoutTest {
    @Test
    fun timeoutDeliversTheDefaultBundle() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // The referrer is installed, but its answer never runs, because this test does not idle
        // the looper.
        installPlayStore(app, "utm_source=adnet&utm_campaign=spring")
        val config = AttributionConfig.Builder().enableInstallReferrer().enableKochava("guid").setTimeout(1000L).build()
        val delivered = Delivered()
        val start = System.currentTimeMillis()
        ChannelManager.init(app, true, config, null, delivered)

        val bundle = delivered.await(10_000, idle = false)!!
        // The bundle arrives only once the 1000 ms timeout has passed.
        assertTrue(System.currentTimeMillis() - start >= 1000)
        // Type 0 with channel gp is the bundle sent when the timeout expires.
        assertEquals(0, bundle.getInt("type"))
        assertEquals("gp", bundle.getString("channel"))
    }
}
