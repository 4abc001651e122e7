/*
 * Re-exposes, under the local package, the local server addresses and socket config that
 * tunnel.FileHelper stores. Every property reads and writes FileHelper directly, so a value set
 * through either name is seen through the other.
 */
package local

import android.content.Context
import java.io.File
import java.net.InetSocketAddress
import tunnel.FileHelper

typealias LocalSocketConfig = tunnel.LocalSocketConfig

/**
 * The loopback addresses and socket files of the local servers, kept in tunnel.FileHelper.
 */
object LocalSockets {
    /**
     * Nothing is cached here; every get reads FileHelper again.
     */
    var localSocket: InetSocketAddress
        get() = FileHelper.localSocket
        set(value) { FileHelper.localSocket = value }
    var domainSocket: InetSocketAddress
        get() = FileHelper.domainSocket
        set(value) { FileHelper.domainSocket = value }
    var usaSocket: InetSocketAddress
        get() = FileHelper.usaSocket
        set(value) { FileHelper.usaSocket = value }
    var config: LocalSocketConfig
        get() = FileHelper.config
        set(value) { FileHelper.config = value }

    /**
     * Forwards to FileHelper with the same context.
     */
    fun getDnsProtectFile(context: Context): File = FileHelper.getDnsProtectFile(context)
}
