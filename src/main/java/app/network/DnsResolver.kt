/*
 * Resolves hostnames for OkHttp through the system resolver and records every resolved address in
 * SocketAllowList.allowedHosts as text, except for hosts in the exclusion set. ProtectedSocket
 * checks that list before binding a socket outside the VPN.
 */
package app.network

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

class DnsResolver: Dns {
    companion object {

        fun addHost(hostname: String) {
            hosts.add(hostname)
        }

        // Hosts whose resolved addresses are not added to the socket allow list
        private val hosts = mutableSetOf<String>()
    }

    init {
        addHost("www.google.com")
        addHost("www.facebook.com")
    }

    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            InetAddress.getAllByName(hostname).toList().also {
                if (!hosts.contains(hostname)) {
                    it.map { address ->
                        SocketAllowList.allowedHosts.add(address.hostAddress)
                    }
                }
            }
        } catch (e: NullPointerException) {
            // A NullPointerException from the platform resolver is rethrown as the
            // UnknownHostException that OkHttp's Dns contract uses for failed lookups, with the
            // original kept as its cause.
            UnknownHostException("Broken system behaviour for dns lookup of $hostname").apply {
                initCause(e)
            }.let { throw it }
        }
    }
}
