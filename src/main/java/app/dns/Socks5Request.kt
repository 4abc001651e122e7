/*
 * Encodes a host and port as a SOCKS5 address field, then parses a server's byte reply that a
 * caller-supplied reader appends into one ByteBuffer. The reader returns a negative count at end
 * of stream, and check is awaited between reads. The handshake validates the method-selection and
 * connect replies and finds where the bound address ends. It then reads until an HTTP response
 * after that offset looks complete, leaving the buffer positioned at that offset and limited to
 * the bytes read.
 */
package app.dns

import app.net.AndroidNetHelper
import java.io.EOFException
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Locale

/** The probes' name for it: address is the request field, readResponse the handshake. */
typealias SocksTarget = Socks5Request

class Socks5Request(host: String, port: Int) {
    @JvmField
    val request: ByteArray
    init {
        val address: InetAddress? = AndroidNetHelper.parseNumericAddress(host)
        // A numeric literal contributes its raw 4 or 16 bytes; a name is UTF-8 encoded and must
        // fit the one-byte length prefix.
        val hostBytes: ByteArray = address?.address ?: host.toByteArray().also {
            check(it.size < 256) { "Hostname too long" }
        }
        // These are the SOCKS5 address-type codes: 1 for IPv4, 3 for a domain name and 4 for IPv6.
        val type: Int = when(address) {
                null ->3
                is Inet4Address -> 1
                is Inet6Address -> 4
                else -> throw IllegalStateException("Unsupported address type $address")
        }
        // Type byte, length byte for names only, host bytes and two port bytes: "example.com"
        // gives 1+1+11+2 = 15, and an IPv4 address gives 1+0+4+2 = 7.
        val hostSize = 1 + (if (address==null) 1 else 0) + hostBytes.size + 2
        this.request = ByteBuffer.allocate(hostSize).run {
            put(type.toByte())
            if (address==null) put(hostBytes.size.toByte())
            put(hostBytes)
            // The port is truncated to 16 bits and written big-endian, the ByteBuffer default.
            putShort(port.toShort())
            array()
        }
        Math.max(22, request.size+3)
    }

    val address get() = request

    suspend fun readResponse(buffer: ByteBuffer, reader: (ByteBuffer) -> Int, check: suspend () -> Unit) =
        handshake(buffer, reader, check)

    suspend fun handshake(
        buffer: ByteBuffer, reader: (ByteBuffer) -> Int, check: suspend () -> Unit
    ) {
        // Reads until at least at+1 bytes are buffered, then reads by absolute index, so the
        // buffer position stays at the end of the received data.
        suspend fun readByteAt(at: Int): Byte {
            readFully(buffer, reader, check, at + 1)
            return buffer[at]
        }

        if (readByteAt(0) != 0x05.toByte()) {
            throw IOException("Unsupported SOCKS version ${buffer[0]}")
        }

        if (readByteAt(1) != 0x00.toByte()) {
            throw IOException("Unsupported authentication ${buffer[1]}")
        }

        // Bytes 0–1 are the method reply, with no authentication accepted; the connect reply
        // starts at byte 2, its reserved byte 4 is skipped and byte 5 is the address type.
        if (readByteAt(2) != 0x05.toByte()) {
            throw IOException("Unsupported SOCKS version ${buffer[2]}")
        }

        if (readByteAt(3) != 0x00.toByte()) {
            throw IOException("SOCKS5 server returned error ${buffer[3]}")
        }

        // The value is the address length plus 2 method bytes, 4 header bytes and 2 port bytes.
        // IPv4 gives 4+8 = 12, and a 10-byte name gives 1+10+8 = 19.
        val nextAddressOffset = when (val addressType = readByteAt(5)) {
                0x01.toByte() -> 4

                0x03.toByte() -> {
                    val len = readByteAt(6).toInt() and 0xFF
                    1 + len
                }

                0x04.toByte() -> {
                    16
                }
                else -> {
                    throw IOException("Unsupported address type $addressType")
                }
            } + 8

        readUntilComplete(buffer, check, reader, nextAddressOffset)

        buffer.limit(buffer.position())
        buffer.position(nextAddressOffset)
    }
}
/**
 * Returns at once if enough bytes are already buffered; otherwise it reads until the position
 * reaches at and throws EOF if the stream ends first.
 */
private suspend fun readFully(
    buffer: ByteBuffer, reader: (ByteBuffer) -> Int, check: suspend () -> Unit, at: Int
) {
    val length = buffer.position()
    if (length >= at) {
        return
    }
    while (reader(buffer) >= 0) {
        if (buffer.position() >= at) {
            break
        }
        check()
    }

    if (buffer.position() < at) {
        throw EOFException("${buffer.position()} < $at")
    }
}

private suspend fun readUntilComplete(
    buffer: ByteBuffer, check: suspend () -> Unit, reader: (ByteBuffer) -> Int, start: Int
) {
    while (true) {
        // Completeness is tested before each read, so data already buffered by the handshake reads
        // is counted.
        if (isResponseComplete(start, buffer.position() - start, buffer.array())) {
            return
        }

        check()
        // A full buffer cannot take more data, so an oversized response fails instead of looping.
        if (!buffer.hasRemaining()) {
            throw IOException("Response exceeds buffer size ${buffer.capacity()}")
        }
        if (reader(buffer) < 0) {
            throw EOFException("Incomplete response at ${buffer.position()}")
        }
    }
}

// Looks for the end of the HTTP headers or a 204 status, then compares the body with Content-Length.
private fun isResponseComplete(start: Int, length: Int, bytes: ByteArray): Boolean {
    var headersEnded = false
    var is204NoContent = false
    for (index in bytes.indices) {
        if (index >= start && index < start + length) {
            // "\r\n\r\n"
            if (bytes.getOrNull(index) == 13.toByte() && bytes.getOrNull(index + 1) == 10.toByte()
                && bytes.getOrNull(index + 2) == 13.toByte() && bytes.getOrNull(index + 3) == 10.toByte()
            ) {
                headersEnded = true
            // " 204 "
            } else if (bytes.getOrNull(index) == 32.toByte() && bytes.getOrNull(index + 1) == 50.toByte()
                && bytes.getOrNull(index + 2) == 48.toByte() && bytes.getOrNull(index + 3) == 52.toByte()
                && bytes.getOrNull(index + 4) == 32.toByte()
            ) {
                val message = { "find the a no-content response->" + String(bytes, start, length, Charsets.UTF_8) }
                is204NoContent = true
            }
        }
    }

    // A " 204 " anywhere in the range counts as complete, even before the headers end.
    if (is204NoContent) {
        return true
    }
    if (!headersEnded) {
        return false
    }
    val text = String(bytes, start, length, Charsets.UTF_8)
    // A missing or unparsable header makes this 0, so the response is complete once the headers
    // end. With "content-length: 5" and body "hello", 5 >= 5 holds; the body is measured in
    // decoded characters.
    val contentLength = try {
        Integer.valueOf(
            text.lowercase(Locale.ENGLISH).substringAfter("content-length: ")
                .substringBefore("\r\n").trim()
        )
    } catch (e: Exception) {
        0
    }
    return if (contentLength > 0) text.substringAfter("\r\n\r\n").length >= contentLength else true
}
