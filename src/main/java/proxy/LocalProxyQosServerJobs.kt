package proxy

import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import net.AndroidNetHelper
import stats.markAttempt
import stats.markFailure
import stats.markSuccess

/**
 * Requests /status.json from the proxy server and stores 1.0 or 0.0 in [qos].
 * The job always takes at least [timeoutMs] before it completes.
 */
internal fun LocalProxyQosServer.statusQosJob(timeoutMs: Int, qos: Ref.FloatRef): suspend CoroutineScope.() -> Unit = {
    val start = System.currentTimeMillis()
    val host = server.host()!!
    val request = "GET /status.json HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: okhttp-" +
            Random.nextLong(10) + "\r\nAccept: */*\r\n\r\n"
    var channel: SocketChannel? = null
    try {
        val buffer = ByteBuffer.allocate(1024)
        buffer.put(request.toByteArray(Charsets.UTF_8))
        buffer.flip()
        statusStats.markAttempt()
        channel = SocketChannel.open()
        // The timeout covers only connect, write and first read; parsing and the final delay run
        // outside it, so a slow or silent server ends as a failure here.
        val response = withTimeout(timeoutMs.toLong()) {
            val socket = channel!!
            socket.configureBlocking(false)
            socket.connect(proxyAddress)
            selectorWaiter.await(socket, SelectionKey.OP_CONNECT)
            socket.finishConnect()
            socket.write(buffer)
            selectorWaiter.await(socket, SelectionKey.OP_READ)
            // The same buffer is reused for the response, so the request bytes must already be
            // written before it is cleared.
            buffer.clear()
            // A single read fills at most 1024 bytes, so only the start of the response is parsed.
            socket.read(buffer)
            buffer.flip()
            buffer
        }
        val body = String(response.array(), response.position(), response.limit() - response.position(), Charsets.UTF_8)
        // Spaces are stripped before matching so both "status": 1 and "status":1 count; a body
        // with neither value is thrown into the failure branch below.
        if (body.replace(" ", "").contains("\"status\":1")) {
            qos.element = 1.0f
            statusStats.markSuccess()
        } else {
            if (!body.replace(" ", "").contains("\"status\":0")) {
                throw IllegalStateException("not a valid status json -> " + body)
            }
            qos.element = 0.0f
            statusStats.markSuccess()
        }
    } catch (e: Exception) {
        // Any error, including the timeout, leaves qos unchanged and counts as a failure.
        statusStats.markFailure()
    } finally {
        channel?.let { AndroidNetHelper.closeQuietly(it, LocalProxyQosServer::class.java.simpleName + "-forwardHttp-finally") }
    }
    delay(max(timeoutMs - (System.currentTimeMillis() - start), 0L))
}

/** Passes a pre-connect result through unchanged. */
internal val passThroughResult: suspend (Boolean) -> Boolean = { it }

/** Ignores a completion signal. */
internal val ignoreResult: suspend (Unit) -> Unit = { }

/** Both QoS statistics, separated by a comma. */
internal val LocalProxyQosServer.qosSummary: () -> String
    get() = { connectStats.summary() + "," + statusStats.summary() }

/**
 * Tries to open a TCP connection to the proxy address, polling every 500 ms
 * for up to [timeoutMs], and reports whether it was established.
 */
internal fun LocalProxyQosServer.preConnectJob(timeoutMs: Int): suspend CoroutineScope.() -> Boolean = {
    var connected = false
    val rounds = timeoutMs / 500
    val start = System.currentTimeMillis()
    var channel: SocketChannel? = runCatching { SocketChannel.open() }.getOrNull()
    try {
        channel?.configureBlocking(false)
        channel?.connect(proxyAddress)
    } catch (e: Exception) {
        // a failed first connect is retried by the loop below
    }
    var round = 0
    while (round++ < rounds) {
        // pending is true while the connection is not yet established or was just reopened after
        // an error, so the loop keeps polling.
        val pending = try {
            connected = channel?.finishConnect() == true
            !connected
        } catch (e: Exception) {
            ldl { "finish connect error" }
            try {
                channel?.let {
                    AndroidNetHelper.closeQuietly(it, LocalProxyQosServer::class.java.simpleName + "-testQos-pre-connect1")
                }
                // A failed finishConnect leaves the channel unusable, so a fresh channel is opened
                // and connect is started again.
                channel = runCatching { SocketChannel.open() }.getOrNull()
                channel?.configureBlocking(false)
                channel?.connect(proxyAddress)
            } catch (reconnectError: Exception) {
                // the next round tries again
            }
            true
        }
        if (!pending) break
        try {
            // If the wait throws, the channel is closed and the next finishConnect fails, which
            // reopens it.
            channel?.let { selectorWaiter.await(it, SelectionKey.OP_CONNECT) }
        } catch (e: Exception) {
            ldl { "exception throw by wait channel" }
            channel?.let {
                AndroidNetHelper.closeQuietly(it, LocalProxyQosServer::class.java.simpleName + "-testQos-pre-connect2")
            }
        }
        if (connected) break
        // With timeoutMs below 500 rounds is 0 and the loop never runs, so the result is false.
        delay(500)
    }
    ldl {
        "${server.host()}-${server.port()} process has${if (connected) "" else "not"} been created in " +
                (System.currentTimeMillis() - start)
    }
    channel?.let { AndroidNetHelper.closeQuietly(it, LocalProxyQosServer::class.java.simpleName + "-testQos-pre-connect3") }
    connected
}

/** Waits [timeoutMs] and then reports no connection. */
internal fun delayedFalseJob(timeoutMs: Int): suspend CoroutineScope.() -> Boolean = {
    delay(timeoutMs.toLong())
    false
}

/**
 * Waits in 100 ms steps for up to [timeoutMs] until [finished] reaches [expected].
 */
internal fun timeoutJob(timeoutMs: Int, finished: AtomicInteger, expected: Int): suspend CoroutineScope.() -> Unit = {
    val rounds = ceil(timeoutMs / 100.0f).toInt()
    var round = 0
    while (round++ < rounds && finished.get() < expected) {
        // The count is checked every 100 ms; for example timeoutMs 250 gives 3 rounds, about 300
        // ms at most.
        delay(100)
    }
    ldl { "local qos timeout" }
}
