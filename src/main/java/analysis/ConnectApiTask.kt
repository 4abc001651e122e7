package analysis

import app.tracking.ConnectApiEvent
import kotlinx.coroutines.launch

fun BuryingPoint.connectApi(param: Int) {
    launch {
        trace(tag) { "on connect api" }
        Pro.get().connectStartLogger?.run {
            ConnectApiEvent(param)
            report("", param)
        }
    }
}

// the name the SDK's connect calls use
fun ConnectApiTask(api: Int) = BuryingPoint.connectApi(api)
