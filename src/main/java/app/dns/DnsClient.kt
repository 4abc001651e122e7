/*
 * Frames DNS messages for a SOCKS5 proxy and strips the proxy's framing from replies, both for the
 * UDP relay and for a TCP CONNECT stream. The destination bytes are computed once and reused in
 * every header. The alias methods only forward to the four core operations.
 */
package app.dns

import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer

typealias RemoteDns = DnsClient

/**
 * The DNS server [host]:[port] as seen through the local SOCKS5 port: wraps a query for the SOCKS5
 * UDP relay or for a CONNECT stream (RFC 1035 two-byte length prefix) and unwraps the answer.
 */
class DnsClient(host: String, port: Int) {
    private val address = Socks5Request(host, port).request

    /** RSV RSV FRAG, the address, then the query. */
    fun wrapUdp(query: ByteBuffer): ByteBuffer = ByteBuffer.allocate(3 + address.size + query.remaining()).apply {
        // Two reserved bytes and a fragment number of 0, which marks a datagram that stands alone.
        put(0); put(0); put(0)
        put(address)
        put(query)
        flip()
    }

    /** Leaves the buffer's position at the answer that follows the UDP relay header. */
    fun unwrapUdp(response: ByteBuffer) {
        if (response.remaining() < 3 + 1) throw IOException("Short SOCKS5 UDP reply ${response.remaining()}")
        // Example: an IPv4 reply skips the 3 header bytes, reads type 1 at index 3, then skips 4
        // address bytes and 2 port bytes, which leaves the answer at index 10.
        response.position(response.position() + 3)
        skipAddress(response.get(), response)
    }

    /** Greeting and CONNECT sent back to back, then the length-prefixed query. */
    fun wrapTcp(query: ByteBuffer): ByteBuffer {
        // The length prefix is two bytes, so a query of 65535 bytes is the largest it can carry.
        check(query.remaining() < 65536) { "TCP message too large" }
        return ByteBuffer.allocate(6 + address.size + 2 + query.remaining()).apply {
            // First version 5, one method, no authentication; then version 5, CONNECT, reserved.
            // The greeting and the request go out together, so no round trip is spent waiting for
            // the method reply.
            put(5); put(1); put(0)
            put(5); put(1); put(0)
            put(address)
            putShort(query.remaining().toShort())
            put(query)
            flip()
        }
    }

    /**
     * Reads the method reply, the CONNECT reply and the length-prefixed answer into [buffer], from
     * its position; [wait] suspends until the stream has more. The answer ends between position
     * and limit.
     */
    suspend fun readTcp(buffer: ByteBuffer, reader: (ByteBuffer) -> Int, wait: suspend () -> Unit) {
        suspend fun readTo(at: Int) {
            while (buffer.position() < at) {
                if (!buffer.hasRemaining()) throw IOException("Response exceeds buffer size ${buffer.capacity()}")
                val read = reader(buffer)
                if (read < 0) throw EOFException("${buffer.position()} < $at")
                // A read of zero bytes means the non-blocking channel had nothing yet. A buffer
                // that fills before reaching at throws instead of looping.
                if (read == 0) wait()
            }
        }
        readTo(6)
        // Indexes 0 and 1 hold the method reply. Indexes 2 to 5 hold the CONNECT reply's version,
        // status, reserved byte and address type.
        if (buffer[0] != 5.toByte() || buffer[2] != 5.toByte()) throw IOException("Unsupported SOCKS version ${buffer[0]}")
        if (buffer[1] != 0.toByte()) throw IOException("Unsupported authentication ${buffer[1]}")
        if (buffer[3] != 0.toByte()) throw IOException("SOCKS5 server returned error ${buffer[3]}")
        // A domain address keeps its length byte at index 6, which must be read before the header
        // size is known.
        if (buffer[5] == 3.toByte()) readTo(7)
        val start = 6 + addressLength(buffer[5], buffer, 6) + 2
        readTo(start + 2)
        // Example: an IPv4 bound address gives a start of 12. A prefix of 64 stored at 12 and 13
        // puts the answer at 14 to 78.
        val end = start + 2 + (buffer.getShort(start).toInt() and 0xFFFF)
        readTo(end)
        // Any bytes read past the answer fall outside the new limit.
        buffer.limit(end)
        buffer.position(start + 2)
    }

    // The names the probes use for the same four steps
    fun prepareUdpQuery(query: ByteBuffer) = wrapUdp(query)
    fun readUdpResponse(response: ByteBuffer) = unwrapUdp(response)
    fun prepareTcpQuery(query: ByteBuffer) = wrapTcp(query)
    suspend fun readTcpResponse(buffer: ByteBuffer, reader: (ByteBuffer) -> Int, wait: suspend () -> Unit) = readTcp(buffer, reader, wait)
    fun encodeRequest(query: ByteBuffer) = wrapUdp(query)
    fun decodeResponse(response: ByteBuffer) = unwrapUdp(response)
    fun wrapStream(query: ByteBuffer) = wrapTcp(query)
    suspend fun exchange(buffer: ByteBuffer, reader: (ByteBuffer) -> Int, wait: suspend () -> Unit) = readTcp(buffer, reader, wait)

    private fun skipAddress(type: Byte, buffer: ByteBuffer) {
        buffer.position(buffer.position() + addressLength(type, buffer, buffer.position()) + 2)
    }

    private fun addressLength(type: Byte, buffer: ByteBuffer, at: Int) = when (type) {
        1.toByte() -> 4
        3.toByte() -> 1 + (buffer[at].toInt() and 0xFF)
        4.toByte() -> 16
        else -> throw IOException("Unsupported address type $type")
    }
}
