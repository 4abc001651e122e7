/*
 * Waits ten seconds, then runs the QoS loop with the callback; exceptions, including cancellation,
 * end it quietly.
 */
package app.proxy

import kotlinx.coroutines.delay

internal suspend fun startQosGuard(
    owner: QosGuard,
    callback: (Float, Float, Float, Boolean) -> Unit,
) {
    try {
        delay(1000L * 10)
        QosGuard.runQosLoop(owner, callback)
    } catch (_: Exception) {
        val log = { " start job exception" }
    }
}
