/*
 * Records a failure: logs the current thread id as a warning, then sends one overview record
 * through the optional connection logger.
 */
package analysis

import com.miderex.sdk.exposed.VpnManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.EstablishServiceFailCoroutine() {
    BuryingPoint.showLogW(tag = BuryingPoint.tag, msg = {
        "fetchServersFail analysis thread id=${Thread.currentThread().id}"
    })
    // Nothing is sent when the logger is null.
    AnalysisRepository.Companion.instance.connectionOverviewLogger?.let {
        it.begin()
            .step(2)
            .forConnection(false)
            .duration(-1L)
            .builder()
            .proxy(VpnManager.isGlobalProxy())
            .send()
    }
}
