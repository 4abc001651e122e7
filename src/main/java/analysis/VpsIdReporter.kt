/*
 * Passes a VPS id to the repository's overview logger, disconnect logger and traffic log. Each one
 * is skipped while it is null.
 */
package analysis

import app.tracking.VpsLogEvent

class VpsIdReporter(private val vpsId: Int) {
    fun report() {
        logi { "vpsId analysis thread id=${Thread.currentThread().id}" }
        val connectionOverviewLogger =
            AnalysisRepository.instance.connectionOverviewLogger
        connectionOverviewLogger?.run {
            // The id is only recorded while enabled is true.
            if (enabled) {
                put("v", vpsId)
                VpsLogEvent(vpsId)
            }
        }

        val disconnectLogger = AnalysisRepository.instance.disconnectLogger
        // The disconnect logger records the id unless shouldSkip() returns true.
        disconnectLogger?.run {
            if (!shouldSkip()) {
                put("v", vpsId)
            }
        }
        // The traffic log takes the id without checking either logger's state.
        AnalysisRepository.instance.proxyState?.trafficLog?.vpsId = vpsId
    }
}
