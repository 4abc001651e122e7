/*
 * Robolectric makes one shadow per LocalSocket, so channel belongs to that socket alone. It stays
 * null until connect() opens it. While it is null, output and close go to LocalSocket's own code
 * through the reflector.
 */
package com.miderex.core

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.FileDescriptor
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import stubs.socks.Tun2Socks

/**
 * Stands in for the device's LocalSocket client under Robolectric, whose native socket is never
 * created: connect() reaches the FILESYSTEM socket through the JVM's Unix domain sockets (at
 * Tun2Socks.address, for the test's long paths) and the
 * bytes written go there. Descriptors to send are dropped (the JVM can't pass them; the tun
 * descriptor is ShadowVpnServiceBuilder's file). Sockets that don't connect go as Robolectric has
 * them. robolectric.properties applies it to every test.
 */
@Implements(LocalSocket::class)
class ShadowLocalSocket {
    @RealObject
    private lateinit var realSocket: LocalSocket
    private var channel: SocketChannel? = null

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        channel = SocketChannel.open(Tun2Socks.address(endpoint.name))
    }

    @Implementation
    fun setFileDescriptorsForSend(fds: Array<FileDescriptor>?) {
    }

    @Implementation
    fun getOutputStream(): OutputStream = channel?.let { Channels.newOutputStream(it) } ?: reflector(LocalSocketReflector::class.java, realSocket).getOutputStream()

    @Implementation
    fun close() = channel?.close() ?: reflector(LocalSocketReflector::class.java, realSocket).close()

    @ForType(LocalSocket::class)
    interface LocalSocketReflector {
        // @Direct reaches LocalSocket's own method rather than this shadow, which would otherwise
        // call itself.
        @Direct
        fun getOutputStream(): OutputStream

        @Direct
        fun close()
    }
}
