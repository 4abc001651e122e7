/*
 * Measures how quickly a TCP connection to the proxy's host and port opens, returning a latency in
 * milliseconds or a negative code. ping first checks that some physical network exists, then
 * builds six lazy probe jobs and one timeout job that share a counter and a sample queue. The
 * select awaits the first job to finish, and ping reports from whatever samples the queue holds at
 * that moment.
 */
package app.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.dns.Qos
import app.net.AndroidNetHelper
import com.miderex.core.BaseVpnService
import com.miderex.core.model.Proxy
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import kotlin.math.ceil
import kotlin.math.max

class LocalPingServer(val vpnService: BaseVpnService, val proxy: Proxy) {
    /**
     * Built from the proxy host (an empty string when null) and port; each probe marks start, then
     * success or failure, on it.
     */
    var tracker = Qos(proxy.host ?: "", proxy.port)

    /**
     * Returns -1 when no network is found or the check throws, -2 when no probe has succeeded, and
     * otherwise the average connect time.
     */
    suspend fun ping(): Int {
        try {
            if (!hasActiveNetwork()) {
                return -1
            }
        } catch (e: Exception) {
            NoNetworkMessage
            return -1
        }

        // Counts finished probes, failed ones included; TimeoutCoroutine reads it to stop early.
        val count = AtomicInteger(0)
        // Holds the connect times of successful probes only.
        val queue = ConcurrentLinkedQueue<Int>()
        val jobs = ArrayList<Deferred<Unit>>()
        jobs.add(
            GlobalScope.async(Dispatchers.Default, CoroutineStart.LAZY) {
                TimeoutCoroutine(3000, count, 6).run()
            }
        )

        for (i in 0 until 6) {
            jobs.add(
                GlobalScope.async(Dispatchers.Default, CoroutineStart.LAZY) {
                    val start = System.currentTimeMillis()
                    var socket: Socket? = null
                    try {
                        tracker.markStart()
                        socket = Socket()
                        socket.soTimeout = 3000
                        vpnService.protect(socket)
                        socket.connect(InetSocketAddress(proxy.host ?: "", proxy.port))
                        HostPortLog(this@LocalPingServer, start)
                        // Elapsed time includes creating and protecting the socket, not only the
                        // handshake.
                        queue.add((System.currentTimeMillis() - start).toInt())
                        tracker.markSuccess()
                    } catch (e: Exception) {
                        tracker.markFailure()
                        PingFailedLog
                    } finally {
                        try {
                            socket?.close()
                        } catch (e: Exception) {
                            CloseSocketErrorLog.INSTANCE
                        }
                    }
                    count.incrementAndGet()
                    // Pads each probe to about 3000 ms from its start, e.g. a 120 ms connect then
                    // waits 2880 ms, so probes do not finish early.
                    val wait = max(3000 - (System.currentTimeMillis() - start), 0L)
                    delay(wait)
                }
            )
        }

        delay(1000)
        // Lazy jobs are started here; returns as soon as the first one completes
        select<Unit> {
            for (job in jobs) {
                job.onAwait { }
            }
        }

        // Reached when every probe has failed or none has connected yet when select returns.
        if (queue.isEmpty()) return -2
        // With one or two samples, e.g. 50 and 71, the plain mean 60.5 is truncated to 60.
        if (queue.size < 3) return queue.average().toInt()

        // Drop the fastest and the slowest sample before averaging
        val sorted = queue.sorted()
        val trimmedStart = sorted.drop(1)
        val trimmedEnd = trimmedStart.dropLast(1)
        // For example, 40, 55, 60 and 300 leave 55 and 60, giving 57.5 and then 57.
        return trimmedEnd.average().toInt()
    }

    fun hasActiveNetwork(): Boolean {
        val manager = vpnService.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val networks = manager.allNetworks
        for (network in networks) {
            // Networks whose capabilities come back null match no transport and are skipped.
            val caps = AndroidNetHelper.getNetworkCapabilities(vpnService.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: continue, network)
            val hasWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            val hasCellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            val hasEthernet = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            // Wi-Fi Aware is checked only from API 26 and LoWPAN only from API 27, where those
            // constants exist.
            val hasWifiAware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) == true
            val hasBluetooth = caps?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true
            val hasLowPan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && caps?.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) == true
            if (hasWifi || hasCellular || hasEthernet || hasWifiAware || hasBluetooth || hasLowPan) {
                return true
            }
        }
        return false
    }

    private object NoNetworkMessage : () -> Any {
        override fun invoke(): Any = "no out bounded network"
    }

    private class TimeoutCoroutine(
        private val timeout: Int,
        private val count: AtomicInteger,
        private val max: Int
    ) {
        suspend fun run() {
            // With timeout 3000 this is 30 rounds of 100 ms, ending sooner once all max probes
            // have counted themselves.
            val rounds = ceil((timeout / 100.0f)).toInt()
            for (i in 0 until rounds) {
                if (count.get() >= max) break
                delay(100)
            }
        }
    }
}
