package app.proxy

import app.dns.HostAliasTable
import app.dns.Qos
import app.dns.Socks5Request
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectableChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import net.AndroidNetHelper
import org.xbill.DNS.ARecord
import org.xbill.DNS.Message
import org.xbill.DNS.Section

/**
 * Builds one DNS probe job. readyCount rises once per job whether it succeeds or fails, and each
 * job waits out the rest of its timeout so it lasts at least that long. With timeout 3000, count 6
 * and index 4, the job starts after 4 × 250 = 1000 ms.
 */
fun DnsForwarder.dnsQosJob(
    index: Int,
    count: Int,
    timeout: Int,
    readyCount: AtomicInteger,
    latencies: ConcurrentLinkedQueue<Int>,
    googleHostIps: HashMap<String, String>,
    googleResolved: AtomicBoolean,
    googleAddress: Ref.ObjectRef<String>
): suspend CoroutineScope.() -> Unit = {
    // Spread the start of the jobs over half of the timeout
    delay((index * (timeout.toFloat() / count / 2)).toLong())
    val startTime = System.currentTimeMillis()
    var byteBuffer = ByteBuffer.allocate(250)
    var channel: SelectableChannel? = null
    val hostIndex = index % DnsForwarder.hostCodes.size
    try {
        byteBuffer.clear()
        // hostIndex wraps around, so count may exceed the number of host codes.
        val initialHost = DnsForwarder.queryDomain(hostIndex)
        byteBuffer.put(DnsForwarder.queryData(hostIndex))

        Qos.markSent(primaryEndpoint)

        // Send the UDP query
        channel = DatagramChannel.open()
        byteBuffer = withTimeout(timeout.toLong()) {
            forwardDns(byteBuffer, channel)
        }

        byteBuffer.compact().flip()
        byteBuffer.position(0)
        val response = Message(byteBuffer)

        // Special handling for Google hosts
        if (proxy.region?.equals("us", ignoreCase = true) == true && HostAliasTable.isGoogleHost(initialHost)) {
            val dnsARecord = response.getSectionArray(Section.ANSWER).firstOrNull {
                it is ARecord
            } as? ARecord
            if (dnsARecord != null) {
                val altDomain = HostAliasTable.findGoogleHost(initialHost)
                // The key is the alias from HostAliasTable when one exists, otherwise the queried
                // host.
                googleHostIps[altDomain ?: initialHost] = dnsARecord.address.hostAddress

                // compareAndSet lets only the first google.com answer set googleAddress, even when
                // jobs finish together.
                if (initialHost.contains("google.com", ignoreCase = true) && googleResolved.compareAndSet(false, true)) {
                    googleAddress.element = dnsARecord.address.hostAddress
                }
            }
        }

        readyCount.incrementAndGet()
        Qos.markOk(primaryEndpoint)
        latencies.add((System.currentTimeMillis() - startTime).toInt())
    } catch (e: Exception) {
        // Failed and cancelled jobs are counted too, so readyCount reaches count once every job
        // has ended.
        readyCount.incrementAndGet()
        // Cancellation is not recorded as an endpoint failure.
        if (e !is CancellationException) {
            Qos.markFail(primaryEndpoint)
            // Log message only; nothing prints it
            val errorMessage = { "forward dns error" }
        }
    } finally {
        // Clean up channel
        channel?.let {
            AndroidNetHelper.closeChannel(it, DnsForwarder::class.java.simpleName + "-forwardDnsQuery-finally")
        }
    }
    delay(max(timeout - (System.currentTimeMillis() - startTime), 0L))
}

/**
 * startTime comes from the caller, so the final wait is measured from that shared start, not from
 * this job's own start.
 */
fun DnsForwarder.tcpQosJob(
    timeout: Int,
    count: Int,
    index: Int,
    startTime: Long,
    googleAddress: Ref.ObjectRef<String>
): suspend CoroutineScope.() -> Unit = {
    // Spread the start of the jobs over half of the timeout
    delay((index * (timeout.toFloat() / count / 2)).toLong())
    val request = "GET /generate_204 HTTP/1.1\r\nHost: www.google.com\r\nUser-Agent: okhttp-${(2..9).random()}" +
        "\r\nAccept: */*\r\ncache-control: no-cache\r\n\r\n"
    var channel: SelectableChannel? = null
    try {
        Qos.markSent(secondaryEndpoint)

        val byteBuffer = ByteBuffer.allocate(250)
        byteBuffer.clear()
        byteBuffer.put(request.toByteArray(Charsets.UTF_8))
        byteBuffer.flip()
        channel = SocketChannel.open()
        val buffer = withTimeout(timeout.toLong()) {
            // Connects on port 80 to whatever googleAddress holds when this line runs.
            forwardHttp(Socks5Request(googleAddress.element, 80), byteBuffer, localAddress, channel)
        }
        val result = String(buffer.array(), buffer.position(), buffer.limit() - buffer.position(), Charsets.UTF_8)
        // Any reply that contains "204" anywhere counts as success.
        if (!result.contains("204")) {
            throw IllegalStateException("not a valid http 204 response -> $result")
        }
        Qos.markOk(secondaryEndpoint)
        // Log message only; nothing prints it
        val resultMessage = { "forwardHttp google.com/generate_204 result = $result" }
    } catch (error: Exception) {
        Qos.markFail(secondaryEndpoint)
        // Log message only; nothing prints it
        val errorMessage = { "forward http error" }
    } finally {
        channel?.let {
            AndroidNetHelper.closeChannel(it, DnsForwarder::class.java.simpleName + "-forwardHttp-finally")
        }
    }
    delay(max(timeout - (System.currentTimeMillis() - startTime), 0L))
}

/**
 * The status probe records no Qos result, discards its reply and has no start delay or final wait.
 */
fun DnsForwarder.statusQosJob(timeout: Int): suspend CoroutineScope.() -> Unit = {
    var channel: SelectableChannel? = null
    try {
        val byteBuffer = ByteBuffer.allocate(250)
        channel = SocketChannel.open()
        val buffer = withTimeout(timeout.toLong()) {
            forwardHttp(Socks5Request(proxy.statusHost()!!, 800), byteBuffer, localAddress, channel)
        }
        val result = String(buffer.array(), buffer.position(), buffer.limit() - buffer.position(), Charsets.UTF_8)
        // Log message only; nothing prints it
        val resultMessage = { "forwardHttp result = $result" }
    } catch (error: Exception) {
        // Log message only; nothing prints it
        val errorMessage = { "forward http error" }
    } finally {
        channel?.let {
            AndroidNetHelper.closeChannel(it, DnsForwarder::class.java.simpleName + "-forwardHttp-finally")
        }
    }
}
