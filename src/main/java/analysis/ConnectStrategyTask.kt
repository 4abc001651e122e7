package analysis

import app.tracking.ConnectStrategyEvent
import kotlinx.coroutines.launch

fun BuryingPoint.connectStrategy(param: Int) {
    launch {
        trace(tag) { "on connect strategy" }
        Pro.get().connectStartLogger?.run {
            ConnectStrategyEvent(param)
            report("", param)
        }
    }
}

// the name the SDK's connect calls use
fun ConnectStrategyTask(strategy: Int) = BuryingPoint.connectStrategy(strategy)
