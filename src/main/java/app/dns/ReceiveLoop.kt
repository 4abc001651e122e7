package app.dns

import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

/**
 * RX path: one readiness-registered receive callback. Per datagram:
 * acquire a buffer from the pool, copy the UDP payload off the socket,
 * trace it, and launch a [PacketResolver] for it on the [Dns2Socks5Client].
 */
internal class ReceiveLoop(
    private val server: Dns2Socks5Client,
    private val channel: DatagramChannel,
) {
    suspend fun run() = server.socketWaiter.register(
        channel,
        SelectionKey.OP_READ,
        ReceiveCallback(server, channel),
    )

    /**
     * One readiness-callback invocation: acquire a buffer from the pool,
     * copy the datagram, trace it, and launch its resolution via
     * [Dns2Socks5Client.launch].
     */
    private class ReceiveCallback(
        private val server: Dns2Socks5Client,
        private val channel: DatagramChannel,
    ) : (SelectionKey) -> Unit {
        override fun invoke(key: SelectionKey) {
            val packet =
                server.packetPool.acquire()
            // If receive throws, the callback returns and nothing is traced or resolved for this
            // event.
            val address = try {
                channel.receive(packet)
            } catch (e: Exception) {
                return // channel closed/invalid
            }
            // Flipping limits the buffer to the bytes just received and rewinds it, so tracing and
            // resolving read only this payload.
            packet.flip()
            PacketSizeLog(server, packet)
            // Resolution runs in its own coroutine so this callback returns quickly and the next
            // datagram can be read.
            server.launch(Dispatchers.IO) {
                PacketResolver(server, packet, channel, address).resolve()
            }
        }
    }
}
