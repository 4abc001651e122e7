/*
 * Gives the analysis tasks short names for the repository singleton and for three fields of the
 * traffic log. mode, auto and count read and write proxyAll, autoConnect and connectCount
 * directly. Pro.get and the Companion instance property both return
 * AnalysisRepository.getInstance() on every call.
 */
package analysis

import com.miderex.core.model.RealTimeTrafficLog

// The names the analysis tasks use for the repository and the traffic log's fields
internal object Pro {
    fun get() = AnalysisRepository.getInstance()
}

val AnalysisRepository.Companion.instance get() = AnalysisRepository.getInstance()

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
