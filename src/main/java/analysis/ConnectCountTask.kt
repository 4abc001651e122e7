/*
 * Records a connect count in four places within one coroutine: the overview and disconnect loggers
 * under "cc" when each is unfinished, trafficLog.count, and the connect-start logger.
 */
package analysis

import app.tracking.ConnectCountEvent
import app.tracking.CountEvent
import kotlinx.coroutines.launch

fun BuryingPoint.connectCount(param: Int) {
    launch {
        trace(tag) { "on connect count known" }
        Pro.get().connectionOverviewLogger?.run {
            if (!isFinished) {
                log("cc", param)
                ConnectCountEvent(param)
            }
        }
        Pro.get().disconnectLogger?.run {
            if (!isFinished) {
                put("cc", param.toLong())
            }
        }
        Pro.get().proxyState?.trafficLog?.count = param

        // Read as a property, so a null logger is skipped. There is no isFinished check here,
        // unlike the first two loggers.
        Pro.get().connectStartLogger?.run {
            CountEvent(param)
            report("cc", param)
        }
    }
}
