/*
 * Holds a mutable traffic log and an end callback, and exposes both under extra names.
 */
package app.tracking

import com.miderex.core.model.RealTimeTrafficLog

class TrafficLogHolder(val endAction: () -> Unit) {
    /**
     * Renames the JVM getter so it does not clash with getTrafficLog().
     */
    @get:JvmName("trafficLog")
    var trafficLog = RealTimeTrafficLog(null, null, null, null, null, null)

    fun getTrafficLog() = trafficLog

    // The names StartVpnServiceCoroutine uses
    val log get() = trafficLog
    val refresh get() = endAction
}
