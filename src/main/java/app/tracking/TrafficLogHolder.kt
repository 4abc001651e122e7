package app.tracking

import com.miderex.core.model.RealTimeTrafficLog

/**
 * Holds a traffic log that starts with every field null.
 */
class TrafficLogHolder(val endAction: () -> Unit) {
    @get:JvmName("trafficLog")
    var trafficLog = RealTimeTrafficLog(null, null, null, null, null, null)

    fun getTrafficLog() = trafficLog
}

// The names the SDK's analysis callers use for the traffic log's fields
var RealTimeTrafficLog.mode: Int?
    get() = proxyAll
    set(value) { proxyAll = value }
var RealTimeTrafficLog.auto: Int?
    get() = autoConnect
    set(value) { autoConnect = value }
var RealTimeTrafficLog.count: Int?
    get() = connectCount
    set(value) { connectCount = value }

fun RealTimeTrafficLog.setSessionId(id: String) { sessionId = id }
