/*
 * Measures one proxy. A status request gives the ping time and rating, then testPing gives the
 * load, and done is set when either path ends.
 */
package app.location2

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.ServerQuality
import java.util.concurrent.atomic.AtomicBoolean

internal class PingAndLoadRunner(
    private val repository: TestPingRepository,
    private val proxy: Proxy,
    private val done: AtomicBoolean,
) {
    suspend fun run(): ServerQuality? {
        val startTime = System.currentTimeMillis()
        var pingTime = 0L
        val pingResult = try {
            // pingTime is the wall time of the whole getStatus call.
            repository.serviceLazy.value.getStatus("http://${proxy.host}:800/status.json").also {
                pingTime = System.currentTimeMillis() - startTime
            }
        } catch (e: Exception) {
            PingErrorMessage
            null
        }
        if (pingResult == null) {
            done.set(true)
            return null
        }

        // Example: a status call that takes 300 ms, followed by a failing testPing, gives a load
        // of 150.
        val avgLoad = try {
            repository.testPing(proxy, true).toInt()
        } catch (e: Exception) {
            ConnectErrorMessage
            // Fall back to half of the measured ping time
            (pingTime / 2).toInt()
        }

        done.set(true)
        return ServerQuality(
            avgLoad,
            pingResult.realRating,
        )
    }
}
