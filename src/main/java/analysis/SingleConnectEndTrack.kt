/*
 * Writes a log entry when a single connection ends. The top-level function of the same name
 * returns a coroutine scope block that runs it, and it ignores its argument.
 */
package analysis

class SingleConnectEndTrack {

    object SingleConnectEndLog : Function0<String> {
        override fun invoke(): String {
            return "single connect end"
        }
    }

    suspend fun singleConnectEnd() {
        BuryingPoint.instance.log(BuryingPoint.tag, SingleConnectEndLog)
    }


}

// the block the SDK's fastest-proxy search launches
fun SingleConnectEndTrack(@Suppress("UNUSED_PARAMETER") unused: Any?): suspend kotlinx.coroutines.CoroutineScope.() -> Unit =
    { SingleConnectEndTrack().singleConnectEnd() }
