/*
 * Receives cumulative upload and download totals over a local filesystem socket and turns them
 * into speed figures. runStatsReader binds the socket and accepts one connection per report, reads
 * a 16-byte record into rawTraffic, and sets dirty when either total changed. collectTrafficSpeed
 * is reached through currentTraffic or traffic, and once more when the reader ends. It compares
 * rawTraffic with the last snapshot in speedTraffic and derives per-second rates from the time
 * since the previous call. The reader and the sampler share rawTraffic, dirty and lastUpdateTime
 * without locking, and the accept loop runs only while isAlive is true and the coroutine is
 * active.
 */
package app.proxy

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.SystemClock
import com.miderex.core.analyse.Traffic
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tunnel.FileHelper

class TrafficMonitor(val context: Context, vpnService: VpnService) : CoroutineScope {
    private var lastUpdateTime = 0L
    /**
     * Set by the reader when a total differs from what it last stored, and cleared only when a new
     * snapshot is taken.
     */
    private var dirty = false
    private val rawTraffic = Traffic()

    /**
     * Last snapshot of totals with derived and peak speeds; a new snapshot replaces it, and only
     * the decay path changes it in place.
     */
    private var speedTraffic = Traffic()
    var isAlive: AtomicBoolean = AtomicBoolean(true)
    /**
     * Holds one report: two little-endian 64-bit totals, upload at offset 0 and download at offset
     * 8; the view wraps this same array, so each read refreshes what getLong returns.
     */
    private val readBuffer = ByteArray(16)
    private val readBufferView = ByteBuffer.wrap(readBuffer).order(ByteOrder.LITTLE_ENDIAN)

    suspend fun runStatsReader() {
        val file = FileHelper.getAnalyseFile(context)
        val localSocket = LocalSocket()
        // A socket file left at this path would make bind fail, so it is removed first.
        file.delete()
        localSocket.bind(
            LocalSocketAddress(
                file.absolutePath,
                LocalSocketAddress.Namespace.FILESYSTEM
            )
        )
        LoopMonitorLog(file)
        try {
            // Listens on the already bound socket's descriptor, so a new server can be built on
            // the same path after an EBADF.
            var localServerSocket = LocalServerSocket(localSocket.fileDescriptor)
            var socket: LocalSocket? = null
            // compareAndSet(true, true) changes nothing and only reports whether isAlive is still
            // true.
            while (isAlive.compareAndSet(true, true) && currentCoroutineContext().isActive) {
                try {
                    socket = localServerSocket.accept()
                    if (!isAlive.compareAndSet(true, true))
                        break
                } catch (e: Exception) {
                    val isEBADF =
                        e.message?.lowercase(Locale.ENGLISH)?.contains("ebadf") == true
                    if (isEBADF && isAlive.compareAndSet(true, true)) {
                        // The server socket went bad: wait, rebuild it on the same bound socket and keep accepting
                        delay(400)
                        localServerSocket = LocalServerSocket(localSocket.fileDescriptor)
                        continue
                    }
                }
                val inputStream = socket?.inputStream
                // Each connection carries exactly one report; a short read, or having no socket at
                // all, throws and ends the reader through the outer catch.
                if (inputStream?.read(readBuffer) != 16) {
                    throw IOException("Unexpected traffic stat length")
                }
                val upload = readBufferView.getLong(0)
                val download = readBufferView.getLong(8)
                val r = rawTraffic
                if (r.uploaded != upload) {
                    r.uploaded = upload
                    dirty = true
                }
                if (r.downloaded != download) {
                    r.downloaded = download
                    dirty = true
                }
                socket?.close()
            }
        } catch (iox: Exception) {
            // Any failure ends the reader; a last speed sample is still taken below
        }
        // The final sample lets the last totals read reach speedTraffic after the reader stops.
        collectTrafficSpeed()
    }

    private fun collectTrafficSpeed(): Pair<Traffic, Boolean> {
        var forceUpdate = false
        val now = SystemClock.elapsedRealtime()
        // Milliseconds since the previous sample; on the first call lastUpdateTime is 0, so
        // elapsed spans the whole time since boot and the first rates come out small.
        val elapsed = now - lastUpdateTime
        lastUpdateTime = now
        // Two calls in the same millisecond change nothing, which also avoids dividing by zero.
        if (elapsed != 0L) {
            if (!dirty) {
                // With no new totals the speeds decay by half per call: 800 becomes 400, then 200,
                // until integer division reaches 0, after which forceUpdate stays false.
                if (speedTraffic.uploadSpeed != 0L) {
                    speedTraffic.uploadSpeed /= 2
                    forceUpdate = true
                }
                if (speedTraffic.downloadSpeed != 0L) {
                    speedTraffic.downloadSpeed /= 2
                    forceUpdate = true
                }
            } else {
                val current = rawTraffic.copy()
                val speedUpSize = (current.uploaded - speedTraffic.uploaded)
                // A change of 5000 over 500 ms gives 1000 * 5000 / 500 = 10000 per second.
                current.uploadSpeed = (1000 * speedUpSize) / elapsed
                val speedDownSize = (current.downloaded - speedTraffic.downloaded)
                current.downloadSpeed = (1000 * speedDownSize) / elapsed
                // Peaks only grow, because the larger of the old peak and the new rate is kept.
                current.maxUploadSpeed = if ((speedTraffic.maxUploadSpeed >= current.uploadSpeed))
                    speedTraffic.maxUploadSpeed else current.uploadSpeed
                current.maxDownloadSpeed = if ((speedTraffic.maxDownloadSpeed >= current.downloadSpeed))
                    speedTraffic.maxDownloadSpeed else current.downloadSpeed
                speedTraffic = current
                dirty = false
                forceUpdate = true
            }
        }
        // The Boolean tells callers whether speedTraffic changed during this call.
        return speedTraffic to forceUpdate
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + SupervisorJob()
    var job: Job? = null
    val running get() = isAlive

    fun start() {
        job = launch { TrafficMonitorStartCoroutine(this@TrafficMonitor).run() }
    }

    suspend fun run() = runStatsReader()

    /** The totals so far, with the speeds since the last call, and whether they changed. */
    fun currentTraffic(): Pair<Traffic, Boolean> = collectTrafficSpeed()
    /**
     * Reading this property takes a sample, so it moves lastUpdateTime and may halve the speeds.
     */
    val traffic get() = currentTraffic().first
}
