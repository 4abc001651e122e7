/*
 * Cancels the ProtectWorker job and suspends until it completes. When start was never called, the
 * job is null and nothing is cancelled.
 */
package app.proxy

import kotlinx.coroutines.cancelAndJoin

class ProtectWorkerCloseJob(private val worker: ProtectWorker) {
    suspend fun close() {
        JoinStartLog
        worker.job?.cancelAndJoin()
        JoinReturnLog
    }

    data object JoinStartLog : () -> Any? {
        override fun invoke(): Any? =
            "start protect worker job.join() return thread=${Thread.currentThread().id}"
    }

    data object JoinReturnLog : () -> Any? {
        override fun invoke(): Any? = "protect worker job.join() return"
    }
}
