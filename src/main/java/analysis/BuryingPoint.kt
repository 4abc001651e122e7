/*
 * Records connection analytics away from the caller's thread. Its reporting entries launch
 * coroutines on a single-thread executor joined with NonCancellable, so work runs one job at a
 * time in launch order and is not cancelled through this scope. Each handler reads loggers from
 * Pro.get(), skips any that is null or already finished, writes the value and builds a tracking
 * event. launchStartServer calls the logger getters before StartTrack, so work launched after it
 * sees that session's loggers. Many entries only forward to step, auto, connectCount or cityId.
 */
package analysis

import app.tracking.AutoEvent
import app.tracking.StepEvent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

object BuryingPoint : CoroutineScope {
    val keys: List<String> = listOf("")
    val tag = "BuryingPoint"

    /**
     * A getter, so dispatcher is read at launch time rather than during object initialisation,
     * when the later-declared dispatcher field is already set.
     */
    override val coroutineContext: CoroutineContext
        get() = dispatcher + NonCancellable

    /**
     * Does nothing when there is no overview logger or it is finished; otherwise it logs timeUse
     * and creates a StepEvent.
     */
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

    /**
     * Sends the same value to the overview logger, the disconnect logger as a Long, and
     * trafficLog.auto. Each is guarded separately, so a missing one does not stop the others.
     */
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
            Pro.get().proxyState?.trafficLog?.auto = timeUse
        }
    }

    fun reportApi(api: String) {
        launch { }
    }

    // One thread, so the stages run in the order they are launched (StartTrack first)
    private val dispatcher = java.util.concurrent.Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Renamed for Java so this getter and the static getInstance() do not both compile to
     * getInstance.
     */
    @get:JvmName("instanceValue")
    val instance get() = this
    @JvmStatic
    fun getInstance() = this
    val defaultTags get() = keys
    fun log(tag: String, message: () -> String) = trace(tag, message)
    fun showLogW(tag: String, msg: () -> String) = trace(tag, msg)

    // The names the SDK's connect flow uses
    fun launchStartServer() {
        // The getters and StartTrack run in one coroutine, so StartTrack starts only after the
        // loggers are obtained.
        launch {
            // a session starts with fresh loggers
            Pro.get().run { getConnectStartLogger(); getDisconnectLogger(); getConnectionOverviewLogger() }
            StartTrack().start()
        }
    }
    /**
     * Forwards to the extension, which does its own launch.
     */
    fun launchConnectCount(count: Int) = connectCount(count)
    fun launchConfigTimeStamp(ts: Long) { launch { ConfigTimeStampTrack().onConfigTimeStamp(ts) } }
    fun launchConnectStartEnd() { launch { ConnectStartEndTrack().onConnectStartEnd() } }
    fun launchFetchServersFail() { launch { FetchServersFailTrack().fetchServersFail() } }
    fun launchConnectSuccess() { launch { SuccessTrack().success() } }
    fun launchConnectEnd() { launch { SingleConnectEndTrack().singleConnectEnd() } }
    fun launchEstablishServiceFail() { launch { EstablishServiceFailCoroutine() } }
    fun launchCityId(id: Int) = cityId(id)
    fun launchServerId(id: Int) { launch { VpsIdReporter(id).report() } }
    fun markStage(n: Int) = step(n)
    fun track(n: Int) = step(n)
    /**
     * The mode goes through auto, so it lands in the same three places as an auto time.
     */
    fun setConnectMode(mode: Int) = auto(mode)

    // Tracing is disabled; the message lambdas are never invoked.
    internal fun trace(tag: String, message: () -> String) {
    }
}
