/*
 * Records one connOverview entry when sampling allows it. The database insert runs on a background
 * coroutine, and that coroutine is tracked in the repository's pending jobs.
 */
package analysis

import com.miderex.sdk.db.entity.LogEntity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ConnectionOverviewJob(private val repository: AnalysisRepository, private val type: String) {
    suspend fun run() {
        if (!repository.shouldLog("connOverview")) return
        val job = GlobalScope.launch {
            repository.database.logDao().insert(
                LogEntity(
                    "connOverview",
                    type
                )
            )
        }
        repository.pendingJobs.add(job)
        // Clearing this logger makes VpsIdReporter skip the overview logger from now on.
        repository.connectionOverviewLogger = null
    }
}
