/*
 * Gives a socket a usable route within a three-second timeout. It first asks the ProtectedSocket
 * to protect the socket, and binds it only if that returns false, using the first network that the
 * ProtectedSocket reports as available. If no such network is found, the call fails with
 * SocketException.
 */
package app.net3

import carrier.config.DeviceStore
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * 为 Socket 绑定可用的网络。
 */
internal class ProtectInternalJob(
    private val protectedSocket: ProtectedSocket,
    private val socket: Socket,
    private val address: SocketAddress,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        withTimeout(3000L) {
            // protect 返回 true 时无需再绑定网络
            if (protectedSocket.protect(socket)) {
                return@withTimeout
            }

            val connectivityManager = DeviceStore.instance.getConnectivityManager()
            val network = connectivityManager
                ?.allNetworks
                ?.filter { protectedSocket.isAvailable(it) }?.also { networks ->
                    protectedSocket.log { "get all available networks=${networks.joinToString(" ") { it.toString() }}" }
                }
                ?.firstOrNull()
                ?.apply {
                    try {
                        if (!socket.isClosed) {
                            bindSocket(socket)
                        }
                    } catch (e: Exception) {
                        // A bind failure is only logged. The network is still non-null below, so
                        // no exception is raised and the socket stays unbound.
                        address.error {
                            val inetAddress = address as? InetSocketAddress
                            "${inetAddress?.hostString} failed to bind"
                        }
                    }
                }
            // Null here covers both a missing ConnectivityManager and an empty filtered list.
            if (network == null) {
                logOnlyDebug { "no available network" }
                throw SocketException("no available network")
            }
        }
    }
}
