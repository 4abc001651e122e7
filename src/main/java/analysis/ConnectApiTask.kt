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
