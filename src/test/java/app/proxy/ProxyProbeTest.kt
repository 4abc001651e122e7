package app.proxy

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.dns.ChannelMonitor
import com.miderex.core.BaseVpnService
import com.miderex.mangovpn.AppVpnService
import com.miderex.core.model.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.miderex.mangovpn.VpnTestApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.socks.DnsResponder
import stubs.socks.HttpResponder
import stubs.socks.Socks5Server
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/** TCP ping and the QoS probe of a proxy, on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VpnTestApplication::class, instrumentedPackages = ["sandbox.ProxyProbeTest"])
class ProxyProbeTest {
    /**
     * The probes need an active network that looks like Wi-Fi with internet and no VPN, so one is
     * set up when the service is built.
     */
    private val service = Robolectric.buildService(AppVpnService::class.java).create().get().also { service ->
        val cm = service.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun pingOfAListeningAndAClosedPort() = runBlocking {
        ServerSocket(0).use { server ->
            assertTrue(LocalPingServer(service, Proxy(host = "127.0.0.1", port = server.localPort)).ping() >= 0)
        }
        // Binding port 0 and closing the socket leaves a port that nothing listens on.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(-2, LocalPingServer(service, Proxy(host = "127.0.0.1", port = closed)).ping())
    }

    /** libabcd.so is the SOCKS5 stand-in, started with the redirect given. */
    private fun probe(redirect: String, statusHost: String): List<Float> {
        val dir = Files.createTempDirectory("lib").toFile()
        // The running JVM's own executable, so the child process uses the same Java.
        val java = ProcessHandle.current().info().command().get()
        File(dir, "libabcd.so").apply {
            // The script passes its arguments to Socks5Server unchanged and sets the redirect as a
            // system property. The test's classpath lets the class be found.
            writeText("#!/bin/sh\nexec $java -D${Socks5Server.REDIRECT}=$redirect -cp ${System.getProperty("java.class.path")} stubs.socks.Socks5Server \"$@\"\n")
            setExecutable(true)
        }
        // DnsForwarder takes the SOCKS executable from nativeLibraryDir, so pointing that field at
        // the temporary directory swaps in the script.
        service.applicationInfo.nativeLibraryDir = dir.absolutePath
        // Both host and server name the status address, which decides whether anything answers.
        val proxy = Proxy(host = statusHost, port = 8388).apply { server = statusHost }
        val monitor = ChannelMonitor(Dispatchers.IO)
        return runBlocking {
            // Only the first part of the result, the list of figures, is checked. The monitor is
            // stopped and joined afterwards.
            DnsForwarder(service, proxy, monitor, Dispatchers.IO, File(dir, "protect")).runProbes().first
        }.also { runBlocking { monitor.stop(Dispatchers.IO).join() } }
    }

    @Test
    fun qosOfAReachableAndAnUnreachableProxy() {
        DnsResponder(0, emptyMap()).use { dns ->
            HttpResponder(0).use { web ->
                HttpResponder(800).use { status ->
                    val figures = probe("8.8.4.4:53=127.0.0.1:${dns.port},172.217.10.78=127.0.0.1:${web.port}", "127.0.0.1")
                    assertEquals(listOf(0f, 0f, 0f), figures.take(3))
                    // figures[3] is not asserted for the reachable proxy. figures[4] must be 1.
                    assertEquals(1f, figures[4])
                }
            }
        }
        // nothing answers: the probes are not sent, nothing succeeds and the status score stays 2
        assertEquals(listOf(0f, 0f, 0f, -1f, 2f), probe("", "127.0.0.2"))
    }
}
