/*
 * Records a connectStart entry when sampling allows it, logging the value and inserting it on a
 * background coroutine that is tracked in the repository.
 */
package analysis

import com.miderex.sdk.db.entity.LogEntity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LogConnectStartJob(private val repository: AnalysisRepository, private val type: String) {
    suspend fun run() {
        if (!repository.shouldLog("connectStart")) return
        val job = GlobalScope.launch {
            val json = type
            logi {
                "map connect start is $json"
            }
            repository.database.logDao().insert(
                LogEntity(
                    "connectStart",
                    json
                )
            )
        }
        // Unlike the disconnect and overview jobs, this job clears no repository logger.
        repository.pendingJobs.add(job)
    }
}
