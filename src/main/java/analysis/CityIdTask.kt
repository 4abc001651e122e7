/*
 * Records a city id. In one coroutine it logs the id to the overview logger, puts it as a Long
 * into the disconnect logger when each is unfinished, and then stores it in trafficLog.cityId.
 */
package analysis

import app.tracking.CityIdEvent
import kotlinx.coroutines.launch

fun BuryingPoint.cityId(param: Int) {
    launch {
        trace(tag) { "cityId analysis thread id=${Thread.currentThread().id}" }
        Pro.get().connectionOverviewLogger?.run {
            if (!isFinished) {
                log("", param)
                CityIdEvent(param)
            }
        }
        Pro.get().disconnectLogger?.run {
            if (!isFinished) {
                put("", param.toLong())
            }
        }
        Pro.get().proxyState?.trafficLog?.cityId = param
    }
}
