/*
 * Accepts connections on a local socket bound at the app packet file and reads each one to its
 * end. start sets running and launches the loop on the IO dispatcher. dispatchPackets binds the
 * socket, accepts one client at a time and clears running on the way out. To stop it, set stopped
 * or clear dispatching, then call killProcess so the blocked accept returns and sees the flags;
 * release closes the sockets. The companion's flags and tables are shared by all instances.
 */
package app.proxy

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import app.process.ProcessPool
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tunnel.FileHelper

/**
 * MyPacketDispatcher and AclDispatcher name the same class.
 */
typealias MyPacketDispatcher = AclDispatcher

/**
 * The ACL packet dispatcher: tun2socks (libbcde.so, started by the pool) connects to the app packet
 * file for each connection it dispatches. What the native side writes there is not in the tree, so
 * each connection is read to its end and closed; the caches are the per-session tables that the
 * teardown empties.
 */
class AclDispatcher(
    val context: Context,
    vpnService: VpnService?,
    val processPool: ProcessPool?
) : CoroutineScope {
    /**
     * True from start until dispatchPackets leaves its loop, whichever way it leaves.
     */
    val running = AtomicBoolean(false)
    /**
     * The loop runs only while dispatching is true and stopped is false. Change one of them before
     * killProcess; otherwise the wake-up connection is drained like any other and the loop accepts
     * again.
     */
    val dispatching = AtomicBoolean(true)
    val stopped = AtomicBoolean(false)
    var job: Job? = null
    private var localSocket: LocalSocket? = null
    private var serverSocket: LocalServerSocket? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + SupervisorJob()

    fun start() {
        running.set(true)
        job = launch { startPacketDispatcher(this@AclDispatcher) }
    }

    suspend fun dispatchPackets() {
        val file = FileHelper.getAppPacketFile(context)
        try {
            // A stale socket file from an earlier session would fail the bind.
            file.delete()
            val socket = LocalSocket()
            localSocket = socket
            // The socket is bound to a path in the filesystem namespace, so the other side
            // connects by that file path.
            socket.bind(LocalSocketAddress(file.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
            val server = LocalServerSocket(socket.fileDescriptor)
            serverSocket = server
            // One 512-byte buffer serves every connection; each read overwrites it and nothing
            // else looks at it.
            val buffer = ByteArray(512)
            while (!stopped.get() && dispatching.get() && coroutineContext.isActive) {
                val client = server.accept()
                // A connection made only to wake the accept is dropped unread.
                if (stopped.get() || !dispatching.get()) {
                    client.close()
                    break
                }
                try {
                    val input = client.inputStream
                    // Drains until read returns -1 at the end of the stream. A read error ends
                    // only this connection, and the loop keeps accepting.
                    while (input.read(buffer) > 0) {
                    }
                } catch (e: Exception) {
                } finally {
                    client.close()
                }
            }
        } finally {
            running.set(false)
        }
    }

    /** Wakes the blocked accept by connecting to the packet file, so the loop reads the flags. */
    fun killProcess() {
        // Errors, such as having no listener at the path, are ignored.
        try {
            val socket = LocalSocket()
            socket.connect(
                LocalSocketAddress(
                    FileHelper.getAppPacketFile(context).absolutePath,
                    LocalSocketAddress.Namespace.FILESYSTEM
                )
            )
            socket.close()
        } catch (e: Exception) {
        }
    }

    /** Closes the sockets; the loop ends at its next accept. */
    fun release() {
        // Each close is guarded on its own, so a failure on the server socket still closes the
        // bound socket.
        try {
            serverSocket?.close()
        } catch (e: Exception) {
        }
        try {
            localSocket?.close()
        } catch (e: Exception) {
        }
    }

    companion object {
        @JvmField
        var cantUseAcl = false

        // Per-session tables: destination ip, domain, app uid and port to their dispatch decision.
        @JvmField
        val ipCache = ConcurrentHashMap<String, Boolean>()
        @JvmField
        val domainCache = ConcurrentHashMap<String, Boolean>()
        @JvmField
        val uidCache = ConcurrentHashMap<Int, Boolean>()
        @JvmField
        val portCache = ConcurrentHashMap<Int, Boolean>()

        /**
         * JvmStatic lets Java call AclDispatcher.looper(owner), which just runs the owner's
         * dispatch loop.
         */
        @JvmStatic
        suspend fun looper(owner: AclDispatcher) = owner.dispatchPackets()
    }
}
