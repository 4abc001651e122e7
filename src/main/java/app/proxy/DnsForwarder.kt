/*
 * Measures how well a proxy works by launching a native proxy process on a random loopback port
 * and sending test traffic through it. runProbes starts the process at most once per run and
 * builds lazy coroutine jobs: UDP DNS queries, SOCKS5 HTTP requests and a direct status request.
 * Those jobs start only if a pre-connect to the status address succeeds before a timeout. The jobs
 * share Qos counters, a latency queue, a host-to-address map and reference cells, which runProbes
 * reduces to five floats. Clearing the running flag afterwards allows a new process on the next
 * call and ends pending UDP receive loops.
 */
package app.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import app.dns.DnsClient
import app.dns.HostAliasTable
import app.dns.Qos
import app.dns.SocketWaiter
import app.dns.SocksTarget
import app.dns.Socks5Request
import com.miderex.core.model.Proxy
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Field
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type
import qd.AndroidNetHelper
import stats.markAttempt
import stats.markFailure
import stats.markSuccess
import tunnel.FileHelper
import proxy.logd

/** Callers call the drop-rate server LocalProxyQosServer. */
typealias LocalProxyQosServer = DnsForwarder

/**
 * Its Qos counters, listen port and running flag are fields, so they carry over between runProbes
 * calls on the same instance; every probe coroutine runs on dispatcher and suspends on monitor
 * until a channel is ready.
 */
class DnsForwarder(
    private val context: Context,
    private val proxy: Proxy,
    internal val monitor: SocketWaiter,
    internal val dispatcher: CoroutineDispatcher,
    private val unixProtectPath: File,
    ) {
    companion object {
        private val pid: Field by lazy {
            Process::class.java.getDeclaredField("pid")
        }
        // each entry of hostCodes is a host name written as indexes into this alphabet
        private val alphabet = "Y${'Z'}abcdefopstuvmnST${'C'}DNO${'G'}H${'i'}jk9EFJKIL${'R'}U${'l'}8PMwxyz0123${'6'}X${'g'}7._${'A'}B${'Q'}45${'V'}qrW${'h'}-".toCharArray()
        /**
         * Per-index caches of the built host name and of its serialized query; each entry is built
         * on first request and returned unchanged after that.
         */
        private val wireCache = HashMap<Int, ByteArray>()
        private val domainCache = HashMap<Int, String>()
        /**
         * Thirteen encoded host names; runProbes starts one DNS job per entry, so adding or
         * removing an entry changes both the job count and the stagger step between job starts.
         */
        private val hostCodes = arrayListOf(
            intArrayOf(40,40,40,52,50,8,8,50,36,6,11,2,50,10,6,61,13,24,4,6,10,52,4,8,14), intArrayOf(9,2,50,6,2,5,46,52,50,8,8,50,36,6,2,5,10,6,61,13,24,4,6,10,52,4,8,14),
            intArrayOf(50,8,8,50,36,6,2,5,10,52,50,52,5,8,12,3,36,6,4,36,24,4,26,52,15,6,11), intArrayOf(9,2,50,6,2,5,46,52,50,8,8,50,36,6,10,42,15,5,24,4,2,11,24,8,15,52,4,8,14), intArrayOf(40,40,40,52,50,8,8,50,36,6,64,2,15,2,36,42,11,24,4,10,52,4,8,14), intArrayOf(40,40,40,52,50,8,8,50,36,6,52,4,8,14),
            intArrayOf(2,4,4,8,12,15,11,10,52,50,8,8,50,36,6,52,4,8,14), intArrayOf(7,8,15,11,10,52,50,8,8,50,36,6,2,9,24,10,52,4,8,14), intArrayOf(40,40,40,52,50,10,11,2,11,24,4,52,4,8,14), intArrayOf(36,63,47,52,50,8,8,50,36,6,12,10,6,61,4,8,15,11,6,15,11,52,4,8,14),
            intArrayOf(4,10,24,52,50,10,11,2,11,24,4,52,4,8,14), intArrayOf(24,14,2,10,5,26,52,50,8,8,50,36,6,2,9,24,10,52,4,8,14), intArrayOf(40,40,40,52,50,8,8,50,36,6,2,9,24,10,52,4,8,14)
        )

        /**
         * An index outside hostCodes misses the cache and then throws IndexOutOfBoundsException on
         * the hostCodes lookup.
         */
        fun queryDomain(index: Int) = domain(index)
        fun queryData(index: Int) = queryWire(index)

        /**
         * Maps each code to its character in alphabet and joins them, so an entry of n codes gives
         * an n-character name.
         */
        private fun domain(index: Int): String {
            if (domainCache[index] == null) {
                val codes = hostCodes[index]
                val builder = StringBuilder(codes.size)
                for (code in codes) {
                    builder.append(alphabet[code].toString())
                }
                domainCache[index] = builder.toString()
            }
            return domainCache[index]!!
        }

        /**
         * Adds a trailing dot so dnsjava reads the name as absolute, then wraps it in a type A,
         * class IN query; an invalid name throws TextParseException and nothing is cached. The
         * stored bytes, message ID included, are returned for every later call with this index.
         */
        @Throws(TextParseException::class)
        private fun queryWire(index: Int): ByteArray {
            if (wireCache[index] == null) {
                val codes = hostCodes[index]
                val builder = StringBuilder(codes.size)
                for (code in codes) {
                    builder.append(alphabet[code].toString())
                }
                val query = Message.newQuery(
                    Record.newRecord(Name.fromString(builder.toString() + "."), Type.A, DClass.IN, 120L)
                )
                wireCache[index] = query.toWire()
            }
            return wireCache[index]!!
        }
    }
    /**
     * Counters for the DNS probes: dnsQosJob marks each send, success and failure here, and
     * runProbes builds its first two output values from them.
     */
    private var primaryEndpoint: Qos
    /**
     * Counters for the HTTP 204 probes made by tcpQosJob; its drop rate is the third output value.
     */
    private var secondaryEndpoint: Qos
    /**
     * compareAndSet in runProbes lets only the first concurrent caller start the process, and the
     * UDP receive loop in forwardDnsQuery keeps waiting only while this is set.
     */
    private var running = AtomicBoolean(false)
    private val dnsServer: DnsClient
    internal var supervisor: ProcessSupervisor? = null
    /**
     * Chosen once per instance from 2000 to 4000 inclusive; the native process gets it with -l,
     * and every forwarded probe is sent to it.
     */
    private var listenPort = (2000..4000).random()
    private val localAddress = InetSocketAddress("127.0.0.1", listenPort)
    init {
        this.primaryEndpoint = Qos(
            proxy.server ?: "", proxy.port
        )
        this.secondaryEndpoint = Qos(
            proxy.server ?: "", proxy.port
        )
        // URI.port is -1 when the string has no port, which selects 53. In this class dnsServer
        // only frames outgoing queries and parses replies; the queries themselves go to
        // localAddress.
        val dns = URI("dns://8.8.4.4")
        dnsServer = DnsClient(dns.host, if (dns.port < 0) 53 else dns.port)
    }
    // The names the probe jobs use
    internal val server get() = proxy
    internal val selectorWaiter get() = monitor
    /**
     * In this class only qosSummary reads connectStats; statusStats is updated by the direct
     * status job.
     */
    internal val connectStats = Qos(proxy.server ?: "", proxy.port)
    internal val statusStats = Qos(proxy.server ?: "", 800)
    /** The proxy's status server, asked for /status.json directly. */
    internal val proxyAddress by lazy { InetSocketAddress(proxy.statusHost() ?: proxy.host, 800) }
    private suspend fun forwardDns(buffer: ByteBuffer, channel: SelectableChannel) = forwardDnsQuery(buffer, localAddress, channel)
    suspend fun test() = runProbes()

    /**
     * Sends the query in buffer to address and returns buffer holding the reply. Over TCP it
     * connects without blocking, lets dnsServer frame the query, and suspends on the monitor until
     * connect and each partial write can proceed. Over UDP it sends one datagram and ignores
     * datagrams from any other source. The channel is closed before returning; a channel of
     * another type gets buffer back untouched.
     */
    private suspend fun forwardDnsQuery(buffer: ByteBuffer, address: SocketAddress, channel: SelectableChannel): ByteBuffer {
        System.currentTimeMillis()
        // Rewinds to offset zero without changing the limit, so dnsServer reads the buffer from
        // its start.
        buffer.position(0)
        when (channel) {
            is SocketChannel -> {
                channel.configureBlocking(false)
                channel.connect(address)
                val sendBuf = dnsServer.prepareTcpQuery(buffer)
                // The non-blocking connect is polled until finishConnect reports completion.
                while (!channel.finishConnect()) { monitor.await(channel, SelectionKey.OP_CONNECT) }
                // write returns 0 when the socket buffer is full; the loop then suspends until the
                // channel is writable and stops once nothing remains.
                while (channel.write(sendBuf) >= 0 && sendBuf.hasRemaining()) {
                    monitor.await(channel, SelectionKey.OP_WRITE)
                }
                buffer.clear()
                dnsServer.readTcpResponse(
                    buffer,
                    SocketChannelReaderCopy(channel) as (ByteBuffer) -> Int,
                    { awaitDnsChannel(this, channel) },
                )
                AndroidNetHelper.closeQuietly(channel, "${DnsForwarder::class.java.simpleName}-forwardDnsQuery")
            }
            is DatagramChannel -> {
                channel.configureBlocking(false)
                monitor.await(channel, SelectionKey.OP_WRITE)
                val sendBuf = dnsServer.prepareUdpQuery(buffer)
                // A non-blocking send may transmit nothing; check turns that into
                // IllegalStateException instead of waiting for a reply that cannot come.
                check(channel.send(sendBuf, address) > 0)
                buffer.clear()
                while (running.get()) {
                    monitor.await(channel, SelectionKey.OP_READ)
                    // receive returns null when no datagram is queued, and a datagram from another
                    // source fails the comparison; both clear the buffer and wait again.
                    if (channel.receive(buffer) == address) { break }
                    buffer.clear()
                }
                // flip makes the received bytes, from 0 to the reply length, readable for
                // readUdpResponse.
                buffer.flip()
                dnsServer.readUdpResponse(buffer)
                AndroidNetHelper.closeQuietly(channel, "${DnsForwarder::class.java.simpleName}-forwardDnsQuery")
            }
        }
        return buffer
    }
    /**
     * Sends buffer through a SOCKS5 server at address and returns buffer holding what
     * serverEndpoint.readResponse reads back. The greeting with one no-authentication method and
     * the CONNECT request go out in one write together with the payload, without first waiting for
     * the method reply. Only SocketChannel is handled; any other channel type gets buffer back
     * unchanged.
     */
    suspend fun forwardHttp(
        serverEndpoint: SocksTarget, buffer: ByteBuffer, address: SocketAddress, channel: SelectableChannel
        ): ByteBuffer {
        System.currentTimeMillis()
        buffer.position(0)
        when (channel) {
            is SocketChannel -> {
                channel.configureBlocking(false)
                channel.connect(address)
                // A payload of 65536 bytes or more fails here with IllegalStateException before
                // anything is written.
                check(buffer.remaining() < 65536) { "TCP message too large" }
                // Eight extra bytes cover the six fixed header bytes with two to spare, and flip
                // limits the buffer to what was written; for example a 7-byte address and 100-byte
                // payload give a 115-byte buffer with a 113-byte limit.
                val sendBuf = ByteBuffer.allocate(
                    serverEndpoint.address.size + 8 + buffer.remaining()
                )
                sendBuf.put(5) // version
                sendBuf.put(1) // nmethods
                sendBuf.put(0) // no authentication required
                sendBuf.put(5) // version
                sendBuf.put(1) // connect
                sendBuf.put(0) // reserved
                sendBuf.put(serverEndpoint.address)
                sendBuf.put(buffer)
                sendBuf.flip()
                while (!channel.finishConnect()) { monitor.await(channel, SelectionKey.OP_CONNECT) }
                while (channel.write(sendBuf) >= 0 && sendBuf.hasRemaining()) {
                    monitor.await(channel, SelectionKey.OP_WRITE)
                }
                buffer.clear()
                serverEndpoint.readResponse(
                    buffer,
                    SocketChannelReader(channel) as (ByteBuffer) -> Int,
                    { awaitDnsChannel(this, channel) }
                )
                AndroidNetHelper.closeQuietly(channel, "${DnsForwarder::class.java.simpleName}-forwardHttp")
            }
        }
        return buffer
    }
    /**
     * Runs one probe round and returns five floats plus the host-to-address map filled by the DNS
     * jobs. In order: DNS drop rate, DNS failures over all finished DNS probes, HTTP drop rate,
     * median DNS latency in ms or -1, and the status score (1, 0, or 2 when no status reply was
     * parsed).
     */
    suspend fun runProbes(): Pair<List<Float>, HashMap<String, String>?> {
        val hasActiveNetwork = try {
            hasActiveNetwork()
        } catch (_: Exception) {
            false
        }
        // With no usable network nothing is started and a fixed result with a null map is
        // returned; an exception from the check counts as no network.
        if (!hasActiveNetwork) {
            return Pair(listOf(1f, 1f, 1f, -1f, 2f, ), null)
        }
        // Only the caller that flips running from false to true launches the native process; a
        // concurrent caller goes straight to building its own jobs against that process.
        if (running.compareAndSet(false, true)) {
            // Server, port, password and method come from the proxy, with null strings passed as
            // empty; the process binds to loopback on localAddress's port and gets the protect
            // socket path.
            val probeCmd = arrayListOf(
                File(context.applicationInfo.nativeLibraryDir, "libabcd.so").absolutePath,
                "-p", proxy.port.toString(),
                "-s", proxy.server ?: "",
                "-k", proxy.password ?: "",
                "-m", proxy.method ?: "",
                "-b", "127.0.0.1",
                "-l", localAddress.port.toString(),
                "-t", "60",
                "-u",
                "--protect_path", unixProtectPath.absolutePath,
                "-V",
                "-D",
                "--mtu", "1500"
            )
            // Optional flags and up to two plugin blocks are appended, each plugin given as a
            // bundled library path followed by its options string.
            if (proxy.oFlag) { probeCmd.add("-O") }
            if (proxy.ffPlugin) {
                probeCmd.add("--plugin")
                probeCmd.add(File(context.applicationInfo.nativeLibraryDir, "libff.so").absolutePath)
                probeCmd.add("--plugin-opts")
                probeCmd.add(proxy.ffPluginOpts)
            }
            if (proxy.vvPlugin) {
                probeCmd.add("--plugin")
                probeCmd.add(File(context.applicationInfo.nativeLibraryDir, "libvv.so").absolutePath)
                probeCmd.add("--plugin-opts")
                probeCmd.add(proxy.vvPluginOpts)
            }
            // startProcess runs synchronously here and its IOException propagates out of
            // runProbes; the QoS server coroutine is launched only after a successful start.
            supervisor = ProcessSupervisor(
                "DropRateServer${hashCode()}",
                probeCmd,
            ).apply {
                startProcess()
                job = GlobalScope.launch(dispatcher) { startQosServer(this@apply) }
            }
        }
        val probeResults = HashMap<String, String>()
        val numTargets = hostCodes.size
        val numStartTargets = AtomicInteger(0)
        // 7000 ms is the timeout of each network call, twice the span over which job starts are
        // spread, and the minimum length of the jobs that pad their end.
        val probeTimeout = 7000
        val probeTasks = ArrayList<Deferred<Any?>>()
        // Set by the first DNS job that resolves a host containing google.com, so only that job
        // overwrites targetRecord.
        val allFinished = AtomicBoolean(false)
        // Address the HTTP probes connect to; it starts as a fixed literal and may be replaced by
        // an A record answer before a later HTTP job reads it.
        val targetRecord = Ref.ObjectRef<String>().apply {
            element = "172.217.10.78"
        }

        // Every probe task is LAZY, so nothing runs until a select below registers on it.
        probeTasks += GlobalScope.async(
            dispatcher,
            CoroutineStart.LAZY,
            timeoutJob(probeTimeout, numStartTargets, numTargets),
        )
        // Collects DNS round-trip times in milliseconds, one per successful DNS job.
        val targetIds = ConcurrentLinkedQueue<Int>()
        // With 13 entries and 7000 ms, job n starts after n times about 269 ms, the last one after
        // about 3230 ms.
        for (n in 0..<numTargets) {
            probeTasks += GlobalScope.async(
                dispatcher,
                CoroutineStart.LAZY,
                dnsQosJob(
                    n,
                    numTargets,
                    probeTimeout,
                    numStartTargets,
                    targetIds,
                    probeResults,
                    allFinished,
                    targetRecord,
                )
            )
        }
        // Three HTTP probes delayed by about 0, 269 and 538 ms; probeTime is taken now, so their
        // end padding counts from task creation rather than from their start.
        for (index in 0..<3) {
            val probeTime = System.currentTimeMillis()
            probeTasks += GlobalScope.async(
                dispatcher,
                CoroutineStart.LAZY,
                tcpQosJob(
                    probeTimeout,
                    numTargets,
                    index,
                    probeTime,
                    targetRecord,
                )
            )
        }
        // Stays 2.0 unless a status job parses a reply and sets 1.0 or 0.0; both status jobs write
        // this same cell, so the later parse wins.
        val probeScore = Ref.FloatRef().apply {
            element = 2.0F
        }
        repeat(2) {
            probeTasks += GlobalScope.async(
                dispatcher,
                CoroutineStart.LAZY,
                statusQosJob(
                    probeTimeout,
                    probeScore,
                )
            )
        }
        // The pre-connect polling therefore begins at least one second after this point, which
        // follows the process launch when this call made it.
        delay(1000L)
        val settle = GlobalScope.async(
            dispatcher,
            CoroutineStart.LAZY,
            preConnectJob(probeTimeout),
        )
        val settleDelay = GlobalScope.async(
            dispatcher,
            CoroutineStart.LAZY,
            delayedFalseJob(probeTimeout),
        )
        // whichever of the two finishes first decides whether to wait for a probe task as well
        val settled = select<Boolean> {
            // Registering onAwait starts each lazy task, and the slower one is not cancelled when
            // select returns; settle gives true once the status address accepts a connection,
            // settleDelay gives false after the full timeout.
            for (task in arrayListOf(settle, settleDelay)) {
                task.onAwait { it }
            }
        }
        // When settled is false no probe task ever starts, so the values below come only from the
        // counters' existing state and the defaults. Otherwise all tasks start and this select
        // returns as soon as any one finishes, leaving the others running.
        if (settled) {
            select<Unit> {
                for (task in probeTasks) {
                    task.onAwait { }
                }
            }
        }
        // Clearing the flag lets the next runProbes start a process again and ends UDP receive
        // loops still waiting; the local server is closed on another coroutine that is not
        // awaited.
        running.set(false)
        GlobalScope.launch(dispatcher) { closeLocalProxyQos(this@DnsForwarder) }
        // The median is the element at size / 2 of the sorted list: the 7th of 13 samples, or 80
        // for [30, 50, 80, 120]. An empty queue gives -1, and a median under 10 ms is also
        // reported as -1.
        val sortedList = targetIds.sorted()
        val midLatency = sortedList.getOrNull(targetIds.size / 2)
        val normalizedMidLatency = if (midLatency != null) midLatency.toFloat() else -1.0F
        // The second value divides failures by successes plus failures with a floor of 1, so with
        // no finished DNS probe it is 0, not a division by zero.
        val values = floatArrayOf(
            primaryEndpoint.dropRate(),
            (
                primaryEndpoint.failurePackets.toFloat() /
                    max((primaryEndpoint.successPackets.get() + primaryEndpoint.failurePackets.get()), 1)
            ),
            secondaryEndpoint.dropRate(),
            if (normalizedMidLatency < 10F) -1F else normalizedMidLatency,
            probeScore.element,
        )
        return Pair(values.toList(), probeResults)
    }
    /**
     * Returns true on the first network that has a cellular, Wi-Fi, Ethernet, Wi-Fi Aware,
     * Bluetooth or LoWPAN transport while activeNetworkInfo reports connected or connecting. The
     * transport test is per network, but the connection test always reads the default active
     * network. No ConnectivityManager or no networks gives false.
     */
    fun hasActiveNetwork(): Boolean {
        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager?.allNetworks?.forEach { network ->
            val connectivityManager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val capabilities = if (connectivityManager == null) null else {
                AndroidNetHelper.getCapabilities(connectivityManager, network)
            }
            val hasCellular = capabilities
                ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
            val hasWifi = capabilities
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
            val hasEthernet = capabilities
                ?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ?: false
            // TRANSPORT_WIFI_AWARE exists from API 26 and TRANSPORT_LOWPAN from API 27; older
            // devices treat them as absent.
            val hasWifiAware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) capabilities
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) ?: false else false
            val hasBlueTooth = capabilities
                ?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ?: false
            val hasLowpan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) capabilities
                ?.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) ?: false else false

            val conditionOne = hasCellular || hasWifi || hasEthernet || hasWifiAware
                    || hasBlueTooth || hasLowpan
            if (conditionOne) {
                val connectivityManager = context.getSystemService(
                    Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val networkInfo = connectivityManager?.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
                    return true
                }
            }
        }
        return false
    }
    /**
     * Runs the probe command as a child process and can restart it; startProcess must succeed
     * before superviseProcess has a process to watch.
     */
    inner class ProcessSupervisor(
        private val name: String, // processName
        private val command: List<String>
    ) {
        private var process: Process? = null
        var job: Job? = null
        private var workDir: File? = null
        /**
         * Directories tried in order; the first one in which the process starts becomes its
         * working directory.
         */
        private val candidateDirs = FileHelper.getDataDirs(context)
        /**
         * A missing directory is created first; an exception from either step moves on to the next
         * directory and becomes the cause reported if all of them fail.
         */
        fun startProcess() {
            var lastError: Exception? = null
            run process@{
                candidateDirs.forEach { dir ->
                    try {
                        "Checking $dir"
                        if (!dir.exists()) { dir.mkdirs() }
                        process = ProcessBuilder(command)
                            .directory(dir)
                            .start()
                        workDir = dir
                        // Leaves the labelled run block, so forEach stops after the first
                        // successful start.
                        return@process
                    } catch (e: Exception) {
                        lastError = e
                        "Failed to run command in $dir"
                    }
                }
            }
            val wd = workDir
            // The IOException lists every candidate directory, separated by spaces.
            if (wd == null) {
                throw IOException(
                    "can't run program in dirs " +
                        candidateDirs.joinToString(" ", transform = File::getAbsolutePath),
                    lastError
                )
            }
            "Started RD server in directory: $wd"
        }
        /**
         * Reads UTF-8 lines until end of stream; an IOException, such as the stream closing when
         * the process is destroyed, just ends reading.
         */
        private fun readLines(stream: InputStream, onLine: (String) -> Unit) {
            try {
                InputStreamReader(stream, Charsets.UTF_8).buffered().forEachLine(onLine)
            } catch (_: IOException) {}
        }
        /**
         * Each round drains stderr and stdout on two new threads and waits for the exit code that
         * the stdout thread sends after waitFor. A process that lived under a second ends
         * supervision with an IOException, which the catch swallows; a longer-lived one is
         * restarted and watched again.
         */
        suspend fun superviseProcess() {
            // Rendezvous channel: send in the stdout thread blocks until receive takes the code,
            // so each exit code is handed over once and the thread can end.
            val channel = Channel<Int>()
            // true while a started process has not been observed to exit yet
            var running = true
            try {
                while (true) {
                    thread(name = "stderr-$name") {
                        process?.errorStream?.let { readLines(it) { line ->
                            "[$name](stderr): $line"
                        }}
                    }
                    thread(name = "stdout-$name") {
                        process?.inputStream?.let { readLines(it) { line ->
                            "[$name]: $line"
                        }}
                        // Without a process the code is 0 and is sent at once.
                        val exitCode = process?.waitFor() ?: 0
                        runBlocking { channel.send(exitCode) }
                    }
                    val start = SystemClock.elapsedRealtime()
                    "Waiting for process $name"
                    val exitCode = channel.receive()
                    running = false
                    // Duration counts from after the reader threads were started; an exit 800 ms
                    // later throws with its exit code.
                    val duration = SystemClock.elapsedRealtime() - start
                    if (duration < 1000) { // expect stable running time >= 1s
                        throw IOException("$name exits too fast (exit code: $exitCode)")
                    }
                    "Process $name exits with exit code $exitCode"
                    "Restarting process $name..."
                    startProcess()
                    running = true
                }
            } catch (_: Exception) {
                "Stopped supervising process $name"
            } finally {
                "Supervisor of $name finished"
                // Still true only when the wait ended before an exit was seen, such as on
                // cancellation; NonCancellable lets destroy and the last receive run even then.
                if (running) {
                    withContext(NonCancellable) {
                        process?.destroy()
                        // lets the stdout thread hand over the exit code and end
                        channel.receive()
                    }
                }
            }
        }
    }

    /**
     * Builds one DNS probe: after a staggered start it sends entry index's A query over UDP
     * through the local process, parses the reply and records the outcome in primaryEndpoint,
     * readyCount and latencies. For us-region proxies, A answers for hosts HostAliasTable
     * recognizes also go into googleHostIps. The job then pads itself to at least timeout ms from
     * its start.
     */
    fun DnsForwarder.dnsQosJob(
        index: Int,
        count: Int,
        timeout: Int,
        readyCount: AtomicInteger,
        latencies: ConcurrentLinkedQueue<Int>,
        googleHostIps: HashMap<String, String>,
        googleResolved: AtomicBoolean,
        googleAddress: Ref.ObjectRef<String>
    ): suspend CoroutineScope.() -> Unit = {
        // Spread the start of the jobs over half of the timeout
        delay((index * (timeout.toFloat() / count / 2)).toLong())
        val startTime = System.currentTimeMillis()
        var byteBuffer = ByteBuffer.allocate(250)
        var channel: SelectableChannel? = null
        val hostIndex = index % DnsForwarder.hostCodes.size
        try {
            byteBuffer.clear()
            val initialHost = DnsForwarder.queryDomain(hostIndex)
            byteBuffer.put(DnsForwarder.queryData(hostIndex))

            Qos.markSent(primaryEndpoint)

            // Send the UDP query
            channel = DatagramChannel.open()
            // A timeout raises TimeoutCancellationException, which is a CancellationException, so
            // the catch counts it in readyCount but marks no failure.
            byteBuffer = withTimeout(timeout.toLong()) {
                forwardDns(byteBuffer, channel)
            }

            // compact moves the unread reply bytes to the front and flip sets the limit to their
            // count, so Message parses exactly the reply from offset 0.
            byteBuffer.compact().flip()
            byteBuffer.position(0)
            val response = Message(byteBuffer)

            // Special handling for Google hosts
            if (proxy.region?.equals("us", ignoreCase = true) == true && HostAliasTable.instance.isGoogleHost(initialHost)) {
                // Only the first A record in the answer section is used, skipping any other
                // records before it; the map key is findGoogleHost's alias when it has one, else
                // the queried name.
                val dnsARecord = response.getSectionArray(Section.ANSWER).firstOrNull {
                    it is ARecord
                } as? ARecord
                if (dnsARecord != null) {
                    val altDomain = HostAliasTable.instance.findGoogleHost(initialHost)
                    googleHostIps[altDomain ?: initialHost] = dnsARecord.address.hostAddress

                    if (initialHost.contains("google.com", ignoreCase = true) && googleResolved.compareAndSet(false, true)) {
                        googleAddress.element = dnsARecord.address.hostAddress
                    }
                }
            }

            // readyCount rises on success and failure alike so timeoutJob can stop once every DNS
            // job has finished.
            readyCount.incrementAndGet()
            Qos.markOk(primaryEndpoint)
            // The latency spans the whole job after its start delay, including channel setup and
            // parsing.
            latencies.add((System.currentTimeMillis() - startTime).toInt())
        } catch (e: Exception) {
            readyCount.incrementAndGet()
            if (e !is CancellationException) {
                Qos.markFail(primaryEndpoint)
                // Log message only; nothing prints it
                val errorMessage = { "forward dns error" }
            }
        } finally {
            // Clean up channel
            channel?.let {
                AndroidNetHelper.closeChannel(it, DnsForwarder::class.java.simpleName + "-forwardDnsQuery-finally")
            }
        }
        delay(max(timeout - (System.currentTimeMillis() - startTime), 0L))
    }

    /**
     * Builds one HTTP probe: it sends a GET for /generate_204 through SOCKS5 on the local port to
     * googleAddress, port 80, and records the outcome in secondaryEndpoint. A reply whose text
     * contains no 204 anywhere is a failure, and unlike dnsQosJob a timeout also counts as one.
     * The job pads itself to at least timeout ms from startTime.
     */
    fun DnsForwarder.tcpQosJob(
        timeout: Int,
        count: Int,
        index: Int,
        startTime: Long,
        googleAddress: Ref.ObjectRef<String>
    ): suspend CoroutineScope.() -> Unit = {
        // Spread the start of the jobs over half of the timeout
        delay((index * (timeout.toFloat() / count / 2)).toLong())
        val request = "GET /generate_204 HTTP/1.1\r\nHost: www.google.com\r\nUser-Agent: okhttp-${(2..9).random()}" +
            "\r\nAccept: */*\r\ncache-control: no-cache\r\n\r\n"
        var channel: SelectableChannel? = null
        try {
            Qos.markSent(secondaryEndpoint)

            val byteBuffer = ByteBuffer.allocate(250)
            byteBuffer.clear()
            byteBuffer.put(request.toByteArray(Charsets.UTF_8))
            byteBuffer.flip()
            channel = SocketChannel.open()
            val buffer = withTimeout(timeout.toLong()) {
                // googleAddress is read only when the job gets here, so DNS jobs that finished
                // earlier decide which address is probed.
                forwardHttp(Socks5Request(googleAddress.element, 80), byteBuffer, localAddress, channel)
            }
            // The reply text is decoded between the position and limit that readResponse left.
            val result = String(buffer.array(), buffer.position(), buffer.limit() - buffer.position(), Charsets.UTF_8)
            if (!result.contains("204")) {
                throw IllegalStateException("not a valid http 204 response -> $result")
            }
            Qos.markOk(secondaryEndpoint)
            // Log message only; nothing prints it
            val resultMessage = { "forwardHttp google.com/generate_204 result = $result" }
        } catch (error: Exception) {
            Qos.markFail(secondaryEndpoint)
            // Log message only; nothing prints it
            val errorMessage = { "forward http error" }
        } finally {
            channel?.let {
                AndroidNetHelper.closeChannel(it, DnsForwarder::class.java.simpleName + "-forwardHttp-finally")
            }
        }
        delay(max(timeout - (System.currentTimeMillis() - startTime), 0L))
    }

    /**
     * The status probe through the local SOCKS port. It records no Qos result, discards its reply and
     * has no start delay or final wait; the probes use the direct one below.
     */
    fun DnsForwarder.statusQosJob(timeout: Int): suspend CoroutineScope.() -> Unit = {
        var channel: SelectableChannel? = null
        try {
            val byteBuffer = ByteBuffer.allocate(250)
            byteBuffer.put("GET /status.json HTTP/1.1\r\nHost: ${proxy.statusHost()}\r\nAccept: */*\r\n\r\n".toByteArray(Charsets.UTF_8))
            byteBuffer.flip()
            channel = SocketChannel.open()
            val buffer = withTimeout(timeout.toLong()) {
                // A null statusHost() throws NullPointerException here, which the catch handles
                // like any other error.
                forwardHttp(Socks5Request(proxy.statusHost()!!, 800), byteBuffer, localAddress, channel)
            }
            val result = String(buffer.array(), buffer.position(), buffer.limit() - buffer.position(), Charsets.UTF_8)
            // Log message only; nothing prints it
            val resultMessage = { "forwardHttp result = $result" }
        } catch (error: Exception) {
            // Log message only; nothing prints it
            val errorMessage = { "forward http error" }
        } finally {
            channel?.let {
                AndroidNetHelper.closeChannel(it, DnsForwarder::class.java.simpleName + "-forwardHttp-finally")
            }
        }
    }

    /**
     * Requests /status.json from the proxy server and stores 1.0 or 0.0 in [qos].
     * The job always takes at least [timeoutMs] before it completes.
     */
    internal fun LocalProxyQosServer.statusQosJob(timeoutMs: Int, qos: Ref.FloatRef): suspend CoroutineScope.() -> Unit = {
        val start = System.currentTimeMillis()
        val host = server.host()!!
        val request = "GET /status.json HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: okhttp-" +
                Random.nextLong(10) + "\r\nAccept: */*\r\n\r\n"
        var channel: SocketChannel? = null
        try {
            val buffer = ByteBuffer.allocate(1024)
            buffer.put(request.toByteArray(Charsets.UTF_8))
            buffer.flip()
            // markSuccess follows either status value; only an unreadable reply or a network error
            // marks a failure.
            statusStats.markAttempt()
            channel = SocketChannel.open()
            // The request goes out in one write, and the reply is whatever one read of at most
            // 1024 bytes returns after the first readable signal.
            val response = withTimeout(timeoutMs.toLong()) {
                val socket = channel!!
                socket.configureBlocking(false)
                socket.connect(proxyAddress)
                selectorWaiter.await(socket, SelectionKey.OP_CONNECT)
                socket.finishConnect()
                socket.write(buffer)
                selectorWaiter.await(socket, SelectionKey.OP_READ)
                buffer.clear()
                socket.read(buffer)
                buffer.flip()
                buffer
            }
            val body = String(response.array(), response.position(), response.limit() - response.position(), Charsets.UTF_8)
            // Spaces are removed before matching, so {"status": 1} and {"status":1} both give 1.0;
            // a body with neither marker throws and leaves qos unchanged.
            if (body.replace(" ", "").contains("\"status\":1")) {
                qos.element = 1.0f
                statusStats.markSuccess()
            } else {
                if (!body.replace(" ", "").contains("\"status\":0")) {
                    throw IllegalStateException("not a valid status json -> " + body)
                }
                qos.element = 0.0f
                statusStats.markSuccess()
            }
        } catch (e: Exception) {
            statusStats.markFailure()
        } finally {
            channel?.let { AndroidNetHelper.closeQuietly(it, LocalProxyQosServer::class.java.simpleName + "-forwardHttp-finally") }
        }
        delay(max(timeoutMs - (System.currentTimeMillis() - start), 0L))
    }

    /** Passes a pre-connect result through unchanged. */
    internal val passThroughResult: suspend (Boolean) -> Boolean = { it }

    /** Ignores a completion signal. */
    internal val ignoreResult: suspend (Unit) -> Unit = { }

    /** Both QoS statistics, separated by a comma. */
    internal val LocalProxyQosServer.qosSummary: () -> String
        get() = { connectStats.summary() + "," + statusStats.summary() }

    /**
     * Tries to open a TCP connection to the proxy address, polling every 500 ms
     * for up to [timeoutMs], and reports whether it was established.
     */
    internal fun LocalProxyQosServer.preConnectJob(timeoutMs: Int): suspend CoroutineScope.() -> Boolean = {
        var connected = false
        val rounds = timeoutMs / 500
        val start = System.currentTimeMillis()
        var channel: SocketChannel? = runCatching { SocketChannel.open() }.getOrNull()
        try {
            // If this first connect throws, the loop's finishConnect fails on the same channel and
            // a fresh channel is opened there.
            channel?.configureBlocking(false)
            channel?.connect(proxyAddress)
        } catch (e: Exception) {
            // a failed first connect is retried by the loop below
        }
        var round = 0
        while (round++ < rounds) {
            // pending stays true while the connect is in progress or had to be restarted; a
            // completed connect leaves the loop at once.
            val pending = try {
                connected = channel?.finishConnect() == true
                !connected
            } catch (e: Exception) {
                logd { "finish connect error" }
                // The failed channel is replaced by a new one with a new connect, and the round
                // still counts toward the limit.
                try {
                    channel?.let {
                        AndroidNetHelper.closeQuietly(it, LocalProxyQosServer::class.java.simpleName + "-testQos-pre-connect1")
                    }
                    channel = runCatching { SocketChannel.open() }.getOrNull()
                    channel?.configureBlocking(false)
                    channel?.connect(proxyAddress)
                } catch (reconnectError: Exception) {
                    // the next round tries again
                }
                true
            }
            if (!pending) break
            try {
                // If waiting for connectability fails, the channel is closed, so the next
                // finishConnect throws and reopens it.
                channel?.let { selectorWaiter.await(it, SelectionKey.OP_CONNECT) }
            } catch (e: Exception) {
                logd { "exception throw by wait channel" }
                channel?.let {
                    AndroidNetHelper.closeQuietly(it, LocalProxyQosServer::class.java.simpleName + "-testQos-pre-connect2")
                }
            }
            if (connected) break
            // 7000 ms gives 14 rounds, but each also includes the readiness wait, so the job can
            // outlast timeoutMs; delayedFalseJob in the same select returns at timeoutMs.
            delay(500)
        }
        logd {
            "${server.host()}-${server.port()} process has${if (connected) "" else "not"} been created in " +
                    (System.currentTimeMillis() - start)
        }
        channel?.let { AndroidNetHelper.closeQuietly(it, LocalProxyQosServer::class.java.simpleName + "-testQos-pre-connect3") }
        connected
    }

    /** Waits [timeoutMs] and then reports no connection. */
    internal fun delayedFalseJob(timeoutMs: Int): suspend CoroutineScope.() -> Boolean = {
        delay(timeoutMs.toLong())
        false
    }

    /**
     * Waits in 100 ms steps for up to [timeoutMs] until [finished] reaches [expected].
     */
    internal fun timeoutJob(timeoutMs: Int, finished: AtomicInteger, expected: Int): suspend CoroutineScope.() -> Unit = {
        val rounds = ceil(timeoutMs / 100.0f).toInt()
        var round = 0
        while (round++ < rounds && finished.get() < expected) {
            // ceil gives 70 rounds for 7000 ms; the counter is checked before each 100 ms sleep,
            // so with 13 expected it ends within about 100 ms of the 13th DNS job counting in.
            delay(100)
        }
        logd { "local qos timeout" }
    }
}
