/*
 * Keeps the SDK's HTTP traffic off the VPN by overriding connect. The first connect of an
 * unconnected socket runs the protection job with this socket, blocking the thread until the job
 * finishes, and only then connects normally. protect and isAvailable wrap the platform calls that
 * exempt a socket from the VPN and that tell a VPN network from another network.
 */
package app.net3

import android.net.Network
import android.net.NetworkCapabilities
import app.location2.SocketVpnProtector
import carrier.config.DeviceStore
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import kotlinx.coroutines.runBlocking

/**
 * A socket of the SDK's HTTP client that keeps out of the VPN: before it connects,
 * ProtectInternalJob protects it, or else binds it to an available network.
 */
internal class ProtectedSocket : Socket {
    constructor() : super()
    constructor(host: String, port: Int) : super(host, port)
    constructor(address: InetAddress, port: Int) : super(address, port)
    constructor(host: String, port: Int, clientAddress: InetAddress, localPort: Int) :
            super(host, port, clientAddress, localPort)
    constructor(address: InetAddress, port: Int, clientAddress: InetAddress, localPort: Int) :
            super(address, port, clientAddress, localPort)

    override fun connect(endpoint: SocketAddress, timeout: Int) {
        // An already connected socket skips the job, and super.connect then reports the error.
        if (!isConnected) {
            // runBlocking holds the calling thread until the job ends, so protection always comes
            // before the real connect.
            runBlocking { ProtectInternalJob(this@ProtectedSocket, this@ProtectedSocket, endpoint)(this) }
        }
        super.connect(endpoint, timeout)
    }

    /** True when the socket was protected from the VPN. */
    fun protect(socket: Socket): Boolean = try {
        SocketVpnProtector.protectSocket(socket)
    } catch (e: LinkageError) {
        // The hidden Android methods are missing (not on a device).
        false
    }

    /** A network that is not the VPN itself. */
    fun isAvailable(network: Network): Boolean =
        DeviceStore.instance.getConnectivityManager()?.getNetworkCapabilities(network)
            ?.let { !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) } ?: false
}
