package app.tracking

import com.miderex.core.model.RealTimeTrafficLog

/**
 * Holds a traffic log that starts with every field null.
 */
class TrafficLogHolder(val endAction: () -> Unit) {
    private var trafficLog = RealTimeTrafficLog(null, null, null, null, null, null)
}
