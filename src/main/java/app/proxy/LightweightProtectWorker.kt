/*
 * Runs a Unix-domain socket server on one dedicated thread that receives file descriptors from
 * clients and asks the VPN service to protect each one, so its traffic bypasses the VPN. start
 * launches looper through startProtectWorker, and stop clears the running flag and launches
 * closeLightweightProtect on the given context. For each connection the worker reads one byte and
 * uses the first ancillary descriptor, then replies with one byte (0 when protected, 1 otherwise)
 * and closes the connection. The running flag is shared between stop and the accept loop, which
 * checks it before each accept.
 */
package app.proxy

import android.annotation.SuppressLint
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import app.net.AndroidNetHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import java.io.File
import java.io.FileDescriptor
import java.lang.reflect.Method
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

class LightweightProtectWorker(private val vpnService: VpnService, private val unixSocketPath: File) {
    /**
     * Backs a dedicated thread, so the blocking accept and read calls in looper do not occupy a
     * shared pool.
     */
    private val scope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Cleared only by stop; the loop keeps accepting while it is true.
     */
    var running = AtomicBoolean(true)
    var session: Job? = null

    fun start() {
        session = GlobalScope.launch(scope) { startProtectWorker(this@LightweightProtectWorker) }
    }

    /** Ends the accept loop; the returned job finishes once the worker has stopped. */
    fun stop(dispatcher: CoroutineContext): Job {
        running.set(false)
        return GlobalScope.launch(dispatcher) { closeLightweightProtect(this@LightweightProtectWorker) }
    }

    // Looked up on first use: only Android's libcore has this hidden method.
    @delegate:SuppressLint("DiscouragedPrivateApi")
    private val getIntMethod: Method by lazy { FileDescriptor::class.java.getDeclaredMethod("getInt$") }

    /**
     * Binds a filesystem Unix socket at unixSocketPath, then serves one client at a time until
     * running is false; any exception outside accept ends the loop silently.
     */
    suspend fun looper() {
        val localSocket = LocalSocket()
        val log = { "unixSocketPath->${unixSocketPath.absolutePath}" }
        // Removes a leftover socket file first, since binding a Unix socket to an existing path
        // fails.
        unixSocketPath.delete()
        localSocket.bind(LocalSocketAddress(unixSocketPath.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
        try {
            // Wraps the already bound descriptor, so the server can be rebuilt later from the same
            // descriptor.
            var server = LocalServerSocket(localSocket.fileDescriptor)
            var client: LocalSocket? = null
            // compareAndSet(true, true) only reads the flag: it succeeds exactly when running is
            // still true.
            while (running.compareAndSet(true, true)) {
                client = null
                try {
                    client = server.accept()
                } catch (e: Exception) {
                    val log = { "server accept fail with e=${e.message}" }

                    // A closed descriptor means the server socket has to be recreated
                    if (e.message?.lowercase(Locale.ENGLISH)?.contains("ebadf") == true &&
                        running.compareAndSet(true, true)
                    ) {
                        // Pauses 400 ms before recreating the server, avoiding a tight retry loop;
                        // other accept failures fall through with a null client.
                        delay(400)
                        server = LocalServerSocket(localSocket.fileDescriptor)
                        continue
                    }
                }
                // op is null when accept failed, and -1 at end of stream.
                val op = client?.inputStream?.read()
                // An op of 0 closes the client at once, and ends the loop if stop has cleared
                // running.
                if (op != null && op == 0) {
                    val log = {
                        "start accept server=$server thread=${
                            Thread.currentThread().id
                        } end"
                    }
                    if (client != null) {
                        AndroidNetHelper.closeSocket(client, "invoke end")
                    }
                    if (!running.compareAndSet(true, true)) {
                        break
                    }
                }
                var success = false

                val fileDescriptors = client?.ancillaryFileDescriptors
                val size = fileDescriptors?.size
                val fd = fileDescriptors?.firstOrNull()
                // Reads the raw int descriptor through the hidden getInt$ method, because protect
                // takes an int.
                val invokeFd = fd?.let { getIntMethod.invoke(fd) as Int }
                if (!success && invokeFd != null) {
                    // protect returns true when the socket was excluded from the VPN.
                    success = vpnService.protect(invokeFd!!)
                }
                if (!success) {
                    val log = {
                        "got ascii char: ${(op)?.toChar()} " +
                                "size is $size invokeFd is $invokeFd success is $success"
                    }
                }
                // Closes the received descriptor copy; Os.close needs API 21, and errors such as
                // an already closed descriptor are ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fd != null) {
                    try {
                        Os.close(fd)
                    } catch (_: ErrnoException) {
                    }
                }
                // A null client means accept failed, so there is nothing to reply to.
                if (client == null) {
                    continue
                }
                try {
                    // Reply 0 when the descriptor was protected, 1 otherwise
                    client.outputStream?.write(if (success) 0 else 1)
                } catch (_: Exception) {
                } finally {
                    AndroidNetHelper.closeSocket(client, "LWProtectWorker")
                }
            }
            // Reached only after running is cleared; client is the last accepted socket and may
            // already be closed.
            server.close()
            client?.close()
        } catch (_: Exception) {
        }
    }

}
