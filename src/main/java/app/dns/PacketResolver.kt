/*
 * Resolves one received DNS packet and sends the reply to its sender over the datagram channel,
 * counted in server.inFlight while it runs. The reply, a result label and a success flag come from
 * server.resolveReply, and buffers go back to server.packetPool.
 */
package app.dns

import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey

/**
 * Reply path: resolve the packet, then try to send the reply, waiting for
 * the socket to become writable between attempts.
 */
internal class PacketResolver(
    private val server: Dns2Socks5Client,
    private val packet: ByteBuffer,
    private val channel: DatagramChannel,
    private val address: SocketAddress?,
) {
    private var startTime = 0L
    private var success = false
    private var result: String? = null
    private var reply: ByteBuffer? = null

    suspend fun resolve() {
        startTime = System.currentTimeMillis()
        server.inFlight.incrementAndGet()
        try {
            val outcome = server.resolveReply(startTime, packet)
            reply = outcome.first
            result = outcome.second
            success = outcome.third
        } catch (e: Exception) {
            Log.actionErr(TAG) { "resolve exception" }
        } catch (e: Error) {
            Log.actionErr(TAG) { "resolve error" }
        }
        // Failures in resolveReply are only logged, leaving reply null, so the request is dropped
        // here.
        val replyBuf = reply ?: run {
            Log.actionErr(TAG) { "reply is null" }
            server.inFlight.decrementAndGet()
            server.packetPool.release(packet)
            return
        }

        var triesLeft = 3
        // The post-decrement check passes for 3, 2, 1 and 0, giving at most four send attempts,
        // fewer once server.running is false.
        while (server.running && triesLeft-- >= 0) {
            try {
                // A zero-byte send means no room, so the next attempt waits for OP_WRITE
                // readiness.
                if (channel.send(replyBuf, address) > 0) break
                server.socketWaiter.awaitEvent(channel, SelectionKey.OP_WRITE)
            } catch (e: ClosedChannelException) {
                // A closed channel stops retrying.
                break
            } catch (e: Exception) {
                // retry on any other failure
            }
        }

        Log.actionInfo(TAG) { "dns resolved($result) ${if (success) "success" else "failed"} in=${System.currentTimeMillis() - startTime}" }
        server.packetPool.release(replyBuf)
        server.inFlight.decrementAndGet()
    }

    companion object {
        private const val TAG = "DnsOverUdpServer.handleResponse"
    }
}
