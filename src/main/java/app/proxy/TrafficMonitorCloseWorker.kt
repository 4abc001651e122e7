/*
 * Cancels the TrafficMonitor job and suspends until it completes; a null job is skipped.
 */
package app.proxy

import kotlinx.coroutines.cancelAndJoin

class TrafficMonitorCloseWorker(private val monitor: TrafficMonitor) {
    suspend fun close() {
        monitor.job?.cancelAndJoin()
        TrafficMonitorReturnLog
    }

    data object TrafficMonitorReturnLog : () -> Any? {
        override fun invoke(): Any? = "TrafficMonitor RETURN 2 / 5"
    }
}
