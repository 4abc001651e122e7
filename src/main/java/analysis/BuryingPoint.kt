package analysis

import app.tracking.AutoEvent
import app.tracking.StepEvent
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

object BuryingPoint : CoroutineScope {
    val keys: List<String> = listOf("")
    val tag = "BuryingPoint"

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + NonCancellable

    fun step(timeUse: Int) {
        launch {
            trace(tag) { "step analysis thread id=${Thread.currentThread().id}" }
            Pro.get().connectionOverviewLogger?.run {
                if (!isFinished) {
                    log("", timeUse)
                    StepEvent(timeUse)
                }
            }
        }
    }

    fun auto(timeUse: Int) {
        launch {
            trace(tag) { "auto analysis thread id=${Thread.currentThread().id}" }
            Pro.get().connectionOverviewLogger?.run {
                if (!isFinished) {
                    log("", timeUse)
                    AutoEvent(timeUse)
                }
            }
            Pro.get().disconnectLogger?.run {
                if (!isFinished) {
                    put("", timeUse.toLong())
                }
            }
            Pro.get().proxyState?.trafficLog.auto = timeUse
        }
    }

    fun reportApi(api: String) {
        launch { }
    }

    // Tracing is disabled; the message lambdas are never invoked.
    internal fun trace(tag: String, message: () -> String) {
    }
}
