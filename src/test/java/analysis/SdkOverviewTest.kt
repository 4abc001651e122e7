/*
 * Runs the analysis SDK against a local Backend. The test points the SDK's base URL at it and
 * waits for the log config the backend serves. It then fires one connection's tracking events and
 * waits for an upload, expecting exactly one log, of type cstart. Both waits poll every 100 ms
 * against one shared 30-second deadline, so a slow config leaves less time for the upload.
 */
package analysis

import androidx.test.core.app.ApplicationProvider
import app.location2.SettingsStore
import carrier.config.DeviceStore
import com.miderex.core.analyse.Traffic
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

// A sandbox of its own (keyed by the class-less package sandbox.*): the upload loop lives for the
// process, and one started by an earlier class's AppApplication may be sleeping out a long
// back-off (up to 128 s).
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.SdkOverviewTest"])
class SdkOverviewTest {
    @Test
    fun connectStartOverviewOfAConnectionOnAFoundServerIsSent() {
        val backend = Backend.start()
        // Set before the SDK starts, so its requests go to the local backend.
        System.setProperty("sdk.base.url", backend.url() + "/")
        DeviceStore.init(ApplicationProvider.getApplicationContext())
        // the log config comes from the backend as the SDK's analysis starts
        AnalysisRepository.getInstance()
        val end = System.currentTimeMillis() + 30000
        while (SettingsStore.logConfig == null && System.currentTimeMillis() < end) Thread.sleep(100)
        // the stages of one connection to a server the probes found and its end, in the order the SDK
        // launches them: the connect's own, the flow's start, the server it picked (mode, city, server
        // id), the user's stop and the service's close
        BuryingPoint.connectApi(0)
        BuryingPoint.connectStrategy(1)
        BuryingPoint.launchStartServer()
        BuryingPoint.launchConnectCount(2)
        BuryingPoint.launchConfigTimeStamp(5L)
        BuryingPoint.launchConnectStartEnd()
        BuryingPoint.setConnectMode(0)
        BuryingPoint.launchCityId(3)
        BuryingPoint.launchServerId(4)
        UserStopTrack()
        BuryingPoint.disconnectEnd(Traffic(uploaded = 10, downloaded = 20), 0)
        // Stops at the first batch of logs or at the deadline; if the list is still empty, the
        // assertion below fails.
        while (backend.logs.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100)
        // the connect-start block fills its five entries and is sent; the disconnect block, with the
        // city id's pair one over its twelve, switches itself off
        assertEquals(listOf("cstart"), backend.logs.map { it.type })
        // Cleared because system properties are shared across the whole JVM, not just this
        // sandbox.
        System.clearProperty("sdk.base.url")
        Backend.stop()
    }
}
