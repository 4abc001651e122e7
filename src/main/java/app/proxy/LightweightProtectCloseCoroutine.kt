/*
 * Cancels the worker's session job and suspends until it finishes; a null session skips the
 * cancel.
 */
package app.proxy

import kotlinx.coroutines.cancelAndJoin

suspend fun closeLightweightProtect(worker: LightweightProtectWorker) {
    PStore.d { "start lw protect worker job.join() return thread=" + Thread.currentThread().id }
    worker.session?.cancelAndJoin()
    PStore.d { "lw protect worker job.join() return" }
}
