/*
 * Reports a successful connection. It closes the connection overview logger with withEnd(true),
 * builds the result, tags it with whether the global proxy is on, and sends it.
 */
package analysis

import com.miderex.sdk.exposed.VpnManager

class SuccessTrack {

    object SuccessLog : Function0<String> {
        override fun invoke(): String {
            return "success analysis thread id=" + Thread.currentThread().getId()
        }
    }

    suspend fun success() {
        BuryingPoint.instance.log(BuryingPoint.tag, SuccessLog)

        AnalysisRepository.getInstance().connectionOverviewLogger?.let {
            val session = it.withEnd(true)
                .build()
                .proxy(VpnManager.isGlobalProxy())
            session.send()
        }
    }


}
