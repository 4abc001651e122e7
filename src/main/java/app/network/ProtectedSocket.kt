/*
 * A Socket that binds itself to a non-VPN network before connecting, so that its traffic leaves
 * outside the tunnel. Both connect overloads go through protectSocket, which leaves connected
 * sockets alone. Because protectEnabled is fixed at true, it binds only when the endpoint's
 * address appears in SocketAllowList.allowedHosts, which DnsResolver fills. protectInternal asks
 * ConnectivityManager for every network, drops the VPN ones and tries to bind the socket to each
 * network that remains, ignoring bind errors.
 */
package app.network

import android.net.Network
import android.net.NetworkCapabilities
import com.miderex.mangovpn.AppApplication
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException

class ProtectedSocket : Socket {
    constructor() : super()

    /**
     * The host-and-port constructors connect inside Socket's constructor through the overridden
     * connect, so these sockets also pass through protectSocket.
     */
    constructor(host: String, port: Int) : super(host, port)

    constructor(address: InetAddress, port: Int) : super(address, port)

    constructor(address: InetAddress, port: Int, clientAddress: InetAddress, localPort: Int) : super(
        address,
        port,
        clientAddress,
        localPort
    )

    constructor(host: String, port: Int, clientAddress: InetAddress, localPort: Int) : super(
        host,
        port,
        clientAddress,
        localPort
    )

    @kotlin.jvm.Throws(IOException::class)
    override fun connect(endpoint: SocketAddress) {
        protectSocket(this, endpoint)
        super.connect(endpoint)
    }

    @kotlin.jvm.Throws(IOException::class)
    override fun connect(endpoint: SocketAddress, timeout: Int) {
        protectSocket(this, endpoint)
        super.connect(endpoint, timeout)
    }

    fun protectSocket(socket: Socket, endpoint: SocketAddress): Socket {
        // Returning an already connected socket unchanged means a repeated connect never rebinds
        // it.
        if (socket.isConnected) return socket
        // While protectEnabled is true, only endpoints whose address is in allowedHosts are
        // bound. All other endpoints keep the default routing.
        if (!protectEnabled) {
            protectInternal(socket, endpoint)
        } else if (endpoint is InetSocketAddress && SocketAllowList.allowedHosts.contains(endpoint.address?.hostAddress)) {
            protectInternal(socket, endpoint)
        }
        return socket
    }

    // A getter, not a field: the host and port constructors connect inside Socket's constructor,
    // before this class's fields are set.
    private val protectEnabled get() = true

    // Binds the socket to the non-VPN networks so its traffic bypasses the tunnel
    private fun protectInternal(socket: Socket, endpoint: SocketAddress) {
        runBlocking {
            withTimeout(3000L) {
                AppApplication.connectivityManager?.allNetworks?.filter {
                    !isOnTransport(it, NetworkCapabilities.TRANSPORT_VPN)
                }?.nullIfEmpty()?.forEach {
                    try {
                        if (!socket.isClosed) {
                            // A closed socket is skipped and a failed bind is swallowed, so one
                            // unusable network does not stop the others.
                            it?.bindSocket(socket)
                        }
                    } catch (e: Exception) {
                    }
                } ?: throw SocketException("no available network")
            }
        }
    }

    private fun isOnTransport(network: Network?, transport: Int): Boolean {
        // A missing manager or unknown network counts as not on the transport, so that network
        // stays a candidate.
        return AppApplication.connectivityManager?.getNetworkCapabilities(network)?.hasTransport(transport) ?: false
    }

    private fun <T> List<T>.nullIfEmpty(): List<T>? {
        return if (this.isEmpty()) {
            null
        } else {
            this
        }
    }
}
