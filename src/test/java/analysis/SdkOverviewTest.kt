package analysis

import androidx.test.core.app.ApplicationProvider
import app.location2.SettingsStore
import carrier.config.DeviceStore
import com.miderex.core.analyse.Traffic
import com.miderex.sdk.analysis.model.LogConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend

// Pending: needs DeviceStore (shared-a), Coder, LogConfigService and the backend stand-in (net),
// VpnManager (sdk) and Traffic.elapsed (vpn-core).
// The manifest's com.miderex.mangovpn.AppApplication does not compile yet: a plain Application.
@RunWith(RobolectricTestRunner::class)
class SdkOverviewTest {
    @Test
    fun connectStartAndDisconnectOverviewsAreBuiltAndSent() {
        val backend = Backend.start()
        DeviceStore.init(ApplicationProvider.getApplicationContext())
        SettingsStore.saveLogConfig(LogConfig(backend.url(), LogConfig.SampleConfig(disconnect = 10000, connectStart = 10000)))
        // the stages of one connection and its end, in the order the SDK launches them
        BuryingPoint.launchStartServer()
        BuryingPoint.launchConfigTimeStamp(5L)
        BuryingPoint.launchConnectCount(2)
        BuryingPoint.connectApi(0)
        BuryingPoint.connectStrategy(1)
        BuryingPoint.launchConnectStartEnd()
        BuryingPoint.launchCityId(3)
        BuryingPoint.launchServerId(4)
        UserStopTrack()
        BuryingPoint.disconnectEnd(Traffic(uploaded = 10, downloaded = 20), 0)
        val end = System.currentTimeMillis() + 30000
        while (backend.logs.size < 2 && System.currentTimeMillis() < end) Thread.sleep(100)
        assertEquals(setOf("cstart", "disc"), backend.logs.map { it.type }.toSet())
        Backend.stop()
    }
}
