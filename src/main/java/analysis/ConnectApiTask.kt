package analysis

import app.tracking.ConnectApiEvent
import kotlinx.coroutines.launch

fun BuryingPoint.connectApi(param: Int) {
    launch {
        trace(tag) { "on connect api" }
        // Through the getter: the connect reports this before its session starts, when there may
        // be no logger yet.
        Pro.get().getConnectStartLogger().run {
            ConnectApiEvent(param)
            report("", param)
        }
    }
}

// the name the SDK's connect calls use
fun ConnectApiTask(api: Int) = BuryingPoint.connectApi(api)
