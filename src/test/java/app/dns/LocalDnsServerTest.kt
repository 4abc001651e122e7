/*
 * Runs Dns2Socks5Client as a local DNS server on a loopback UDP port. Names with no local answer
 * are forwarded through a Socks5Server to a DnsResponder. Names found in HostAliasTable or
 * LocalHostIpTable are answered from those tables. Names under a bypass rule are resolved by the
 * device-side lambda, and their addresses are recorded in AclStore. The client needs an
 * AppVpnService whose active network looks like a non-VPN Wi-Fi link with internet access.
 */
package app.dns

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.miderex.core.BaseVpnService
import com.miderex.mangovpn.AppVpnService
import com.miderex.core.model.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import stubs.socks.DnsResponder
import stubs.socks.Socks5Server
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentSkipListSet

/** The tunnel's DNS server on loopback: remote names through the SOCKS5 stand-in, the rest itself. */
@RunWith(RobolectricTestRunner::class)
class LocalDnsServerTest {
    private val dns = DnsResponder(0, mapOf("www.remote.test" to "10.1.2.3", "www.bypass.test" to "10.1.2.4"))
    /**
     * The redirect is set right after the SOCKS server is built, and before the client field
     * initializer below runs.
     */
    private val socks = Socks5Server(0).also {
        System.setProperty(Socks5Server.REDIRECT, "8.8.8.8:53=127.0.0.1:${dns.port}")
    }
    /**
     * Finds a free UDP port by binding port 0 and closing the socket, so the client can then bind
     * that port.
     */
    private val port = DatagramSocket(0).use { it.localPort }
    private val client = Robolectric.buildService(AppVpnService::class.java).create().get().let { service ->
        val cm = service.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN).forEach { shadowOf(caps).addCapability(it) }
        // Gives the active network Wi-Fi transport with internet, not-restricted and not-VPN
        // capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val socksAddress = InetSocketAddress("127.0.0.1", socks.port)
        Dns2Socks5Client(service, service, { host -> if (host == "www.bypass.test") arrayOf(InetAddress.getByName("10.5.5.5")) else emptyArray() },
            DnsClient("8.8.8.8", 53), socksAddress, socksAddress, HostsParser(""), null, Proxy(host = "127.0.0.1", port = socks.port),
            { _, _ -> emptyList() }, { _, _, _ -> }, { })
    }.apply { start(InetSocketAddress("127.0.0.1", port)) }

    @After
    fun tearDown() {
        kotlinx.coroutines.runBlocking { client.stop() }
        socks.close()
        dns.close()
        // useBypassHost is static, so it is reset for other tests.
        BaseVpnService.useBypassHost = false
    }

    /**
     * Sends one A query and waits up to 10 s, so a lost answer fails with a timeout rather than
     * hanging. It returns the answered IPv4 addresses in order.
     */
    private fun resolve(host: String): List<String> = DatagramSocket().use { socket ->
        socket.soTimeout = 10000
        val query = Message.newQuery(Record.newRecord(Name.fromString("$host."), Type.A, DClass.IN)).toWire()
        socket.send(DatagramPacket(query, query.size, InetSocketAddress("127.0.0.1", port)))
        val packet = DatagramPacket(ByteArray(512), 512)
        socket.receive(packet)
        Message(packet.data.copyOf(packet.length)).getSection(Section.ANSWER)
            .filterIsInstance<ARecord>().map { it.address.hostAddress }
    }

    @Test
    fun answersThroughTheSocksPortAndFromItsTables() {
        assertEquals(listOf("10.1.2.3"), resolve("www.remote.test"))
        HostAliasTable.aliasIps["www.googleapis.com"] = ConcurrentSkipListSet(listOf("10.9.9.9"))
        assertEquals(listOf("10.9.9.9"), resolve("www.googleapis.com"))
        LocalHostIpTable.getInstance().hostIps["box.example.test"] = ConcurrentSkipListSet(listOf("10.7.7.7"))
        assertEquals(listOf("10.7.7.7"), resolve("box.example.test"))
    }

    @Test
    fun bypassHostIsResolvedOnTheDeviceAndItsAddressPushed() {
        AclStore.domains.clear()
        BaseVpnService.useBypassHost = true
        DomainName.getInstance().add("bypass.test", 1)
        assertEquals(listOf("10.5.5.5"), resolve("www.bypass.test"))
        // The device-resolved address is queued in AclStore so it can be pushed to the tunnel.
        assertEquals(listOf("10.5.5.5"), AclStore.hosts().map { it.ip })
    }
}
