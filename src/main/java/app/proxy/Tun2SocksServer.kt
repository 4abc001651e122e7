/*
 * Starts a native process through ProcessPool and hands it the VPN interface's file descriptor
 * over a filesystem socket. start builds the command line from FileHelper settings and adds
 * dispatch options when BaseVpnService.useAclDispatch is set. It then launches the descriptor send
 * in this class's own IO scope and also passes a send as the block given to startProcess.
 * sendFileDescriptor retries the connection with growing delays and calls onErrorAction when it
 * gives up or meets a non-IO failure. close cancels the stored send job and then this scope, from
 * a coroutine in the caller's scope.
 */
package app.proxy

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.ParcelFileDescriptor
import com.miderex.core.BaseVpnService
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import process.ProcessPool
import tunnel.FileHelper

class Tun2SocksServer(
    private val context: Context,
    private val processPool: ProcessPool,
    private val fileDescriptor: ParcelFileDescriptor,
    private val onErrorAction: () -> Unit
) : CoroutineScope {
    private var job: Job? = null

    private suspend fun sendFileDescriptor(descriptor: FileDescriptor) {
        val fdSocketPath = try {
            FileHelper.getSockPath(context)
        } catch (e: Exception) {
            SendFdFailLog.INSTANCE
            onErrorAction.invoke()
            return
        }

        var tries = 0
        while (true) {
            try {
                // Wait longer before each retry
                delay( 50L shl tries)
                LocalSocket().use { localSocket ->
                    localSocket.connect(
                        LocalSocketAddress(
                            fdSocketPath,
                            LocalSocketAddress.Namespace.FILESYSTEM
                        )
                    )
                    // Descriptors only travel alongside written bytes, so one byte is written to
                    // carry it.
                    localSocket.setFileDescriptorsForSend(arrayOf(descriptor))
                    localSocket.outputStream?.write(42)
                }
                return
            } catch (e: IOException) {
                // IO failures are retried until tries reaches 6, which makes seven attempts in all
                // and 6350 ms of waiting before giving up.
                if (tries > 5) {
                    SendFdFailLog.INSTANCE
                    onErrorAction()
                    return
                }
                tries++
            } catch (e: CancellationException) {
                // close() cancelled the sending: a stop or a re-establish, not a failure
                throw e
            } catch (e: Exception) {
                SendFdFailLog.INSTANCE
                onErrorAction()
                return
            }
        }
    }

    fun start() {
        // The command line is the absolute path of the bundled library, followed by option and
        // value pairs taken from FileHelper.config.
        var cmdArgs = arrayOf(
            File(
                context.applicationInfo.nativeLibraryDir,
                "libbcde.so"
            ).absolutePath,
            "--netif-ipaddr", FileHelper.config.netifAddress,
            "--socks-server-addr", "${FileHelper.config.socksServerHost}:${FileHelper.config.socksServerPort}",
            "--tunmtu", "1500",
            "--sock-path", FileHelper.getSockPath(context),
            "--dnsgw", "${FileHelper.config.dnsHost}:${FileHelper.config.dnsPort}",
            "--loglevel", "none"
        ).toMutableList()
        cmdArgs.add("--enable-udprelay")

        if (BaseVpnService.useAclDispatch) {
            cmdArgs.addAll(listOf("--enable-us-socks-dispatch",
                "--us-socks-server-addr",
                "${FileHelper.config.usSocksServerHost}:${FileHelper.config.usSocksServerPort}",
                "--us-dispatch-path",
                FileHelper.getGoogleAdsFile(context).absolutePath))
        }

        cmdArgs.apply {
            add("--netif-netmask")
            add("255.255.255.255")
        }

        // Stored in job so close can cancel it; the sending block given to startProcess is
        // separate and is not held in job.
        job = launch {
            val message = { "start sending fd" }
            sendFileDescriptor(fileDescriptor.fileDescriptor)
        }
        processPool.startProcess(
            "libbcde.so",
            cmdArgs,
            context
        ) {
            sendFileDescriptor(fileDescriptor.fileDescriptor)
        }
    }


    /**
     * stop is only another name for close.
     */
    fun stop(scope: CoroutineScope) = close(scope)

    fun close(scope: CoroutineScope) {
        // Captured here so the launched coroutine cancels this server's scope and not the
        // caller's.
        val scopeJob = coroutineContext[Job]!!
        scope.launch {
            // The stored send job is cancelled and awaited before the SupervisorJob that parents
            // it.
            job?.cancelAndJoin()
            scopeJob.cancelAndJoin()
            val message = { "tun2socks job.join() return" }
        }
    }

    /**
     * Created once per instance, so every launch here shares one SupervisorJob; after close
     * cancels it, later launches in this scope do not run.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
}
