/*
 * Records one disconnect entry when sampling allows it. The database insert runs on a background
 * coroutine, and that coroutine is tracked in the repository's pending jobs.
 */
package analysis

import com.miderex.sdk.db.entity.LogEntity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DisconnectJob(private val repository: AnalysisRepository, private val type: String) {
    suspend fun run() {
        if (!repository.shouldLog("disconnect")) return
        val job = GlobalScope.launch {
            repository.database.logDao().insert(
                LogEntity(
                    "disconnect",
                    type
                )
            )
        }
        repository.pendingJobs.add(job)
        // Clearing this logger makes VpsIdReporter skip the disconnect logger from now on.
        repository.disconnectLogger = null
    }
}
