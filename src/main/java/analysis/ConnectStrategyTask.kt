package analysis

import app.tracking.ConnectStrategyEvent
import kotlinx.coroutines.launch

fun BuryingPoint.connectStrategy(param: Int) {
    launch {
        trace(tag) { "on connect strategy" }
        // Through the getter: the connect reports this before its session starts, when there may
        // be no logger yet.
        Pro.get().getConnectStartLogger().run {
            ConnectStrategyEvent(param)
            report("", param)
        }
    }
}
