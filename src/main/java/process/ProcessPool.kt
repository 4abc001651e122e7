/*
 * Runs pool.stopAll in a coroutine of the given scope and suspends until it has finished.
 */
package process

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

typealias ProcessPool = app.process.ProcessPool

/**
 * Stops every helper of the pool in scope and waits for them.
 */
suspend fun ProcessPoolStopCoroutine(pool: ProcessPool, scope: CoroutineScope) {
    scope.launch { pool.stopAll() }.join()
}
