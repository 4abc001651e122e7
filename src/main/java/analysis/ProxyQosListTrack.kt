/*
 * Writes a log entry when the proxy quality list is ready. The top-level function of the same name
 * returns a coroutine scope block that makes this call, and it ignores its argument.
 */
package analysis

class ProxyQosListTrack {

    object ProxyQosListLog : Function0<String> {
        override fun invoke(): String {
            return "on proxy qos list ready"
        }
    }

    suspend fun proxyQosList() {
        BuryingPoint.instance.log(BuryingPoint.tag, ProxyQosListLog)
    }


}

// the block the SDK's fastest-proxy search launches
fun ProxyQosListTrack(@Suppress("UNUSED_PARAMETER") unused: Any?): suspend kotlinx.coroutines.CoroutineScope.() -> Unit =
    { ProxyQosListTrack().proxyQosList() }
