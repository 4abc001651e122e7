package app.dns

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import stubs.socks.DnsResponder
import stubs.socks.Socks5Server
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel

/** A query for 8.8.8.8 wrapped for the SOCKS5 port, over UDP and over TCP, on loopback. */
class DnsOverSocksTest {
    /**
     * Port 0 takes an ephemeral port. The responder answers only this name.
     */
    private val dns = DnsResponder(0, mapOf("www.example.test" to "10.1.2.3"))
    private lateinit var socks: Socks5Server
    private val monitor = ChannelMonitor(Dispatchers.IO)
    private val client = DnsClient("8.8.8.8", 53)
    private val query = Message.newQuery(Record.newRecord(Name.fromString("www.example.test."), Type.A, DClass.IN)).toWire()

    @Before
    fun setUp() {
        // The redirect has to be in place before the Socks5Server is built, so it is set here
        // rather than in a field initializer.
        System.setProperty(Socks5Server.REDIRECT, "8.8.8.8:53=127.0.0.1:${dns.port}")
        socks = Socks5Server(0)
    }

    @After
    fun tearDown() = runBlocking {
        // The monitor is stopped and joined first, so nothing is still waiting on a channel when
        // the servers close.
        monitor.stop(Dispatchers.IO).join()
        socks.close()
        dns.close()
    }

    /**
     * Expects exactly one answer record, and that it is an A record.
     */
    private fun answer(buffer: ByteBuffer) =
        (Message(buffer).getSection(Section.ANSWER).single() as ARecord).address.hostAddress

    @Test
    fun udp() = runBlocking {
        DatagramChannel.open().use { channel ->
            channel.configureBlocking(false)
            channel.send(client.wrapUdp(ByteBuffer.wrap(query)), InetSocketAddress("127.0.0.1", socks.port))
            val buffer = ByteBuffer.allocate(512)
            withTimeout(5000) {
                // A non-blocking receive returns null until a datagram has arrived. The loop
                // suspends on read readiness, and withTimeout bounds it at 5 s.
                while (channel.receive(buffer) == null) monitor.await(channel, SelectionKey.OP_READ)
            }
            buffer.flip()
            // After flip, unwrapUdp moves past the SOCKS5 header so the buffer holds only the DNS
            // message.
            client.unwrapUdp(buffer)
            assertEquals("10.1.2.3", answer(buffer))
        }
    }

    @Test
    fun tcp() = runBlocking {
        SocketChannel.open().use { channel ->
            channel.configureBlocking(false)
            channel.connect(InetSocketAddress("127.0.0.1", socks.port))
            val buffer = ByteBuffer.allocate(512)
            withTimeout(5000) {
                // The non-blocking connect finishes only after connect readiness is reported.
                while (!channel.finishConnect()) monitor.await(channel, SelectionKey.OP_CONNECT)
                val request = client.wrapTcp(ByteBuffer.wrap(query))
                // A write may take only part of the request, so the loop repeats until everything
                // is sent.
                while (request.hasRemaining()) channel.write(request)
                // readTcp fills the buffer through channel::read and calls the lambda to suspend
                // whenever no data is ready yet.
                client.readTcp(buffer, channel::read) { monitor.await(channel, SelectionKey.OP_READ) }
            }
            assertEquals("10.1.2.3", answer(buffer))
        }
    }
}
