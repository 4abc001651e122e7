/*
 * Runs the protect worker's accept loop, dropping any exception it throws.
 */
package app.proxy

internal suspend fun startProtectWorker(worker: LightweightProtectWorker) {
    try {
        worker.looper()
    } catch (_: Exception) {
    }
}
