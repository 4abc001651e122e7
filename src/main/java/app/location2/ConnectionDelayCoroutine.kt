/*
 * Waits 15000 ms through ConnectionUtil.suspendDelay, passing the aborted flag, then returns null.
 */
package app.location2

import com.miderex.sdk.connection.ConnectionUtil
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun connectionDelayCoroutine(aborted: AtomicBoolean): Any? {
    ConnectionUtil.suspendDelay(15000L, listOf(aborted))
    return null
}
