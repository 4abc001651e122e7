/*
 * Measures one proxy from the device, in two ways: by reading a status endpoint through a Retrofit
 * service, and by timing a TCP connect. testPing opens a non-blocking channel and starts the
 * connect. It then hands the channel, this repository and the start time to a helper that waits
 * for completion under a 5-second limit. The channel is closed whatever the outcome.
 */
package app.location2

import app.dns.ChannelMonitor
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.PingVo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

/**
 * Quality probes of one proxy: its status page (PingAndLoadRunner) and the TCP connect time to it.
 */
class TestPingRepository {

    interface StatusService {
        @GET
        suspend fun getStatus(@Url url: String): PingVo
    }

    /**
     * Built on first use. An absolute URL passed to getStatus replaces the placeholder base, which
     * Retrofit still requires.
     */
    val serviceLazy: Lazy<StatusService> = lazy {
        Retrofit.Builder()
            .baseUrl("http://127.0.0.1/")
            .addConverterFactory(GsonConverterFactory.create(SettingsStore.gson))
            .build()
            .create(StatusService::class.java)
    }

    val selector by lazy { ChannelMonitor(Dispatchers.IO) }

    /**
     * The milliseconds a non-blocking connect to the proxy takes; -1 when it fails or passes 5 s.
     */
    suspend fun testPing(proxy: Proxy, load: Boolean): Long = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        try {
            SocketChannel.open().use { channel ->
                channel.configureBlocking(false)
                channel.connect(InetSocketAddress(proxy.host, proxy.port))
                // On a timeout, the cancellation exception is caught below like any failure and
                // yields -1.
                withTimeout(5000) { connectNioPingCoroutine(channel, this@TestPingRepository, startTime, proxy) } as Long
            }
        } catch (e: Exception) {
            -1L
        }
    }
}
