/*
 * Records each builder call in companion lists shared by every builder, returning the real builder
 * so chained calls keep working. The records add up across sessions until reset(); the tests reset
 * after their first connect, so afterwards establishCount and the lists describe only the TUNs
 * built since. Each establish() creates a new temporary file, deleted when the JVM exits, and
 * opens it read-write.
 */
package com.miderex.core

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stands in for the device's VpnService.Builder under Robolectric, which has no shadow for it: the
 * numeric addresses are recorded instead of parsed (the JVM lacks parseNumericAddress), so are the
 * allowed and disallowed apps and allowBypass, and establish() hands back a descriptor on a
 * temporary file that the service can hold and close.
 * Tests use it with @Config(shadows = [ShadowVpnServiceBuilder::class]).
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses.add("$address/$prefixLength")
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes.add("$address/$prefixLength")
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers.add(address)
        return realBuilder
    }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        allowedApps.add(packageName)
        return realBuilder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowedApps.add(packageName)
        return realBuilder
    }

    @Implementation
    fun allowBypass(): VpnService.Builder {
        bypassAllowed = true
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        // Counts every establish from any builder; only reset() sets it back to 0.
        establishCount++
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        // What the last sessions were built with, for the tests to read.
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dnsServers = mutableListOf<String>()
        val allowedApps = mutableListOf<String>()
        val disallowedApps = mutableListOf<String>()
        /**
         * Stays true once any builder calls allowBypass, until reset().
         */
        var bypassAllowed = false
        var establishCount = 0

        /**
         * Clears every record at once; without it, one session's apps and routes stay mixed with
         * the next's.
         */
        fun reset() {
            addresses.clear()
            routes.clear()
            dnsServers.clear()
            allowedApps.clear()
            disallowedApps.clear()
            bypassAllowed = false
            establishCount = 0
        }
    }
}
