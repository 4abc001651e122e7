package app.analysis

import androidx.test.core.app.ApplicationProvider
import app.data.MemoryDataProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miderex.mangovpn.analysis.model.LogConfig
import com.miderex.mangovpn.datasource.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

// A sandbox of its own (keyed by the class-less package sandbox.*): the upload loop lives for the
// process, and one started in an earlier class may be sleeping out a long back-off (up to 64 s).
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.AppLogUploadTest"])
class AppLogUploadTest {
    /**
     * Reads at most 10 rows of the log table on the IO dispatcher, blocking the test thread until
     * the DAO call returns.
     */
    private fun rows() = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).logDao().getLogs(10) }

    /**
     * Polls every 100 ms for up to 20 s. It returns quietly on timeout, so a miss shows up in the
     * assertions that follow rather than here.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(100)
    }

    @Test
    fun eventIsUploadedAsABlockAndLeavesTheTable() {
        val backend = Backend.start()
        // ApiUrls.tertiaryUrl is the remote config's base_log_url
        FirebaseRemoteConfig.setValue("base_log_url", backend.url())
        AnalysisRepository.getInstance().logHarbourAdsShow(7, "sid", 2, 9)
        // Waits for both halves: the block has reached the backend and the row is gone from the
        // table. Upload and delete are separate steps.
        waitFor { backend.logs.any { it.type == "addisp" } && rows()!!.isEmpty() }
        // single() also checks that exactly one addisp block was sent.
        val block = backend.logs.single { it.type == "addisp" }
        assertTrue(block.text, block.text.contains("\"aid\":7"))
        assertEquals(0, rows()!!.size)
        Backend.stop()
    }

    @Test
    fun typeGatedOffByTheLogConfigIsNotStored() {
        // admobClick is on only below its threshold; the nation id 0 is not below 0
        MemoryDataProvider.logConfigValue = LogConfig(adclk = 0, csjclk = 1)
        AnalysisRepository.getInstance().logAdmobClick("a")
        AnalysisRepository.getInstance().logPangleAdClick("b")
        // Waits on the pangleClick row, which is stored. The gated admobClick never appears, so
        // there is no event whose arrival could be awaited for it.
        waitFor { rows()!!.any { it.type == "pangleClick" } }
        assertEquals(listOf("pangleClick"), rows()!!.map { it.type })
    }
}
