/*
 * Completes the disconnect record. It writes the time since the logger's timestamp, the Traffic
 * fields, an optional state and the proxy mode. Then it either passes the JSON to onEnd or
 * disables the logger and hands it to MapSizeErrorAction.
 */
package analysis

import app.tracking.MapSizeErrorAction
import com.miderex.core.analyse.Traffic
import com.miderex.sdk.exposed.VpnManager
import kotlinx.coroutines.launch

fun BuryingPoint.disconnectEnd(param: Traffic?, state: Int) {
    launch {
        trace(tag) { "disconnectEnd analysis thread id=${Thread.currentThread().id}" }
        Pro.get().disconnectLogger?.run {
            if (!isFinished) {
                put("", System.currentTimeMillis() - timestamp)
            }
            if (!isFinished) {
                // With a null Traffic, this and the next three values are written as -1.
                put("", param?.sent ?: -1)
            }
            if (!isFinished) {
                put("", param?.received ?: -1)
            }
            if (!isFinished) {
                put("", param?.elapsed ?: -1)
            }
            if (!isFinished) {
                put("tt", param?.total ?: -1)
            }
            if (state == 4) {
                putInt(state)
            }
            // Unguarded, so it is written even after the logger is finished: 0 for global proxy,
            // otherwise 1.
            put("", if (VpnManager.isGlobalProxy()) 0 else 1)
            if (!isFinished) {
                // onEnd receives the JSON only when the number of stored values equals capacity;
                // any other count takes the error path.
                if (values.size == capacity) {
                    onEnd.accept(toJson())
                } else {
                    enabled = false
                    MapSizeErrorAction(this)
                }
            }
        }
        trace(tag) { "proxyAll=${VpnManager.isGlobalProxy()}" }
    }
}
