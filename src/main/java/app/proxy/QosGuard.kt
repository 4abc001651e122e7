/*
 * Measures, round after round, how well DNS queries get through a loopback listener and whether a
 * per-network lookup returns an expected address, then hands each round's figures to a callback.
 * runQosLoop calls testQuality again and again. Each round spaces one A query per test host across
 * about 20 seconds and sends it through relayDatagram. Every send, success and failure goes into a
 * Qos object that lasts for the whole loop. In parallel, one lookup per network sets a connected
 * flag. DNS probes and socketWaiter share one single-thread dispatcher; stop clears running,
 * cancels the job and only then shuts down the waiter and that thread.
 */
package app.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.dns.DnsClient
import app.dns.Qos
import app.dns.QosPool
import app.dns.SocketWaiter
import app.net.AndroidNetHelper
import app.text.TextTable
import app.util.FileHelper
import com.miderex.core.model.Proxy
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.cancelAndJoin
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Type

class QosGuard(private val context: Context, private val proxy: Proxy) {
    /**
     * Set by start; stop cancels it and waits for it to finish.
     */
    private var job: Job? = null
    /**
     * Created on first use by getQosPool and kept for later rounds.
     */
    private var qosPool: QosPool? = null

    /**
     * One thread runs the DNS probes and socketWaiter's readiness waits, so channel work never
     * runs concurrently; stop closes it last.
     */
    private val ioDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    @JvmField
    var running = AtomicBoolean(true)
    private var testHosts = arrayListOf(
        "www.google.com",
        "www.youtube.com",
        "www.facebook.com",
        "www.pornhub.com",
        "www.instagram.com",
        "www.amazon.com",
        "www.xvideos.com",
        "www.xnxx.com",
        "www.twitter.com",
        "www.netflix.com",
        "www.whatsapp.com",
        "www.reddit.com",
    )
    /**
     * Used only to encode, decode and frame messages; probes go to localAddress, not to the
     * address given here.
     */
    private val dnsClient = DnsClient("8.8.8.8", 53)
    internal val socketWaiter: SocketWaiter = SocketWaiter(ioDispatcher)

    /**
     * The port is read once, when the guard is constructed.
     */
    private val localAddress =
        InetSocketAddress("127.0.0.1", FileHelper.localPort())


    /**
     * Sends the query held in buf over chan to addr and reads the reply back into buf, which is
     * returned. Each branch closes its channel when it succeeds; any other channel type is left
     * untouched.
     */
    private suspend fun relayDatagram(
        buf: ByteBuffer, addr: SocketAddress, chan: SelectableChannel
    ): ByteBuffer {
        val startTime = System.currentTimeMillis()

        // The caller has just written the query, so the position sits at its end; rewinding makes
        // the encoder read from the first byte.
        buf.position(0)

        when (chan) {
            is DatagramChannel -> {
                chan.configureBlocking(false)
                socketWaiter.waitFor(chan, SelectionKey.OP_WRITE)
                // A non-blocking send returns 0 when the datagram could not be queued; check then
                // throws IllegalStateException, which the caller counts as a failed packet.
                check(chan.send(dnsClient.encodeRequest(buf), addr) > 0)

                buf.clear()
                // Datagrams from any other sender are dropped and the buffer reused until one
                // arrives from addr.
                while (running.get()) {

                    socketWaiter.waitFor(chan, SelectionKey.OP_READ)

                    val fromAddr = chan.receive(buf)
                    if (fromAddr == addr) {
                        break
                    }
                    buf.clear()
                }
                buf.flip()
                dnsClient.decodeResponse(buf)
                // If anything above throws, this close is skipped; testQuality's finally closes
                // the channel instead.
                AndroidNetHelper.closeChannel(chan, "${QosGuard::class.java.simpleName}-forward")
            }

            is SocketChannel -> {
                chan.configureBlocking(false)
                chan.connect(addr)
                val sendBuf = dnsClient.wrapStream(buf)

                // A non-blocking connect usually returns before the connection is made, so this
                // waits for OP_CONNECT until finishConnect reports it done.
                while (true) {
                    if (chan.finishConnect()) break
                    socketWaiter.waitFor(chan, SelectionKey.OP_CONNECT)
                }
                // A single write may send only part of sendBuf; the loop waits for writability
                // until nothing is left.
                while (true) {
                    val size = chan.write(sendBuf)
                    if (size < 0 || !sendBuf.hasRemaining()) {
                        break
                    }
                    socketWaiter.waitFor(chan, SelectionKey.OP_WRITE)
                }

                buf.clear()

                // The reader pulls bytes from chan; whenever more are needed, the lambda suspends
                // until the channel is readable.
                dnsClient.exchange(
                    buf, SocketChannelReader(chan) as (ByteBuffer) -> Int
                ) { socketWaiter.waitFor(chan, SelectionKey.OP_READ) }
                AndroidNetHelper.closeChannel(chan, "${QosGuard::class.java.simpleName}-forward")
            }
        }

        return buf
    }

    private suspend fun runQosLoop(
        report: (
            Float, // float dropRate,
            Float, // float errorRate,
            Float, // float dnsLatency,
            Boolean//boolean hasNetwork
        ) -> Unit
    ) {
        // Created once, before the first round, so its drop and error figures carry over from
        // round to round.
        val qos = Qos(proxy.host!!, proxy.port, testHosts.size * 2)

        if (!running.compareAndSet(true, true)) {
            DnsGuardLooperLog { "qos loop stopped" }
            return
        }

        // There is no pause between rounds; each round's length comes from testQuality waiting for
        // its first probe.
        while (true) {
            val test = testQuality(qos, QosObserverAdapter(this) as (((Float, Float, Float, Boolean) -> Unit), Float, Float, Float, Boolean) -> Unit, report)
            // Index 0 holds qos.getLruErrorRate() and index 1 qos.getLruDropRate(). report
            // receives index 1 first, so its arguments arrive as drop rate, error rate, latency,
            // connected.
            val dnsDropRate = test[0]
            val networkDropRate = test[1]
            val dnsLatency = test[2]
            val vpnConnected = test[3] == 1.0f

            // A round that finishes after stop has cleared running is not reported.
            if (running.get()) {
                report(
                    networkDropRate,
                    dnsDropRate,
                    dnsLatency,
                    vpnConnected
                )
            }
            if (!running.compareAndSet(true, true)) break
        }
        DnsGuardLooperLog { "qos loop stopped" }
    }

    /** Runs the guard loop 10 s from now; [report] hears each round's figures. */
    fun start(report: (Float, Float, Float, Boolean) -> Unit) {
        // The coroutine runs on the guard's own dispatcher, so it shares a thread with the probes
        // and socketWaiter.
        job = GlobalScope.launch(ioDispatcher) { startQosGuard(this@QosGuard, report) }
    }

    /** Ends the loop (running is cleared first by the caller), then its selector and thread. */
    suspend fun stop() {
        running.set(false)
        // Cancelling the loop job also cancels the DNS probes, because they run as its children.
        job?.cancelAndJoin()
        socketWaiter.stop(ioDispatcher).join()
        // Closed only after the waiter has stopped on it; after this the guard cannot be started
        // again.
        ioDispatcher.close()
    }

    companion object {
        /**
         * Gives code outside the class, within this module, a way to reach the private loop on a
         * given guard.
         */
        internal suspend fun runQosLoop(owner: QosGuard, report: (Float, Float, Float, Boolean) -> Unit) = owner.runQosLoop(report)
    }

    /**
     * Builds the pool lazily, sized to the number of test hosts, and returns the same pool on
     * later calls.
     */
    private fun getQosPool(): QosPool? {
        return qosPool ?: run {
            val pool = QosPool("Qos", testHosts.size)
            qosPool = pool
            pool
        }
    }

    private fun getDnsLatency(dnsTimeSpent: ConcurrentLinkedQueue<Int>): Float {
        // This takes the element at index size/2 of the sorted times. For example, 5 entries give
        // the third fastest. With no successful probes it returns -1.
        val median = dnsTimeSpent.toList().sorted().getOrNull(dnsTimeSpent.size / 2)
        return median?.toFloat() ?: -1f
    }

    /**
     * Runs one round of probes and returns [error rate, drop rate, median latency in ms or -1,
     * connected as 1 or 0]. qosObserver1 is invoked with qosObserver and interim figures 3 s into
     * each DNS probe.
     */
    private suspend fun testQuality(
        qos: Qos,
        qosObserver1: (
            (
                Float, // float dropRate,
                Float, // float errorRate,
                Float, // float dnsrate,
                Boolean //vpnconnected
            ) -> Unit, Float, Float, Float, Boolean
        ) -> Unit,
        qosObserver: (Float, Float, Float, Boolean) -> Unit
    ): List<Float> {
        // Rounds end early with fixed results: no suitable network gives [0,0,0,1], while a failed
        // check or a null proxy host gives [0,1,0,1].
        try {
            if (!hasNonVpnNetwork()) {
                return listOf(0.0f, 0.0f, 0.0f, 1.0f)
            }
        } catch (e: Exception) {
            DnsGuardLooperLog { "no out bounded network" }
            return listOf(0.0f, 1.0f, 0.0f, 1.0f)
        }
        if (proxy.host == null) {
            return listOf(0.0f, 1.0f, 0.0f, 1.0f)
        }

        // Every probe pads itself out to about this many milliseconds after its own start.
        val expectTestMillis = 20000
        val testCount = testHosts.size
        // Shared by every network probe and read by the interim reports; it starts true and stays
        // true unless every network lookup fails.
        val vpnConnected = Ref.BooleanRef()
        vpnConnected.element = true

        val deferredList = mutableListOf<Deferred<Unit>>()

        testHosts.shuffle()
        // Built once per round; every probe sends this same question, so testHosts sets only how
        // many probes run.
        val testHostDnsQuery =
            Message.newQuery(Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120))

        val dnsTimeSpent = ConcurrentLinkedQueue<Int>()
        for (i in 0 until testCount) {
            // Probes are spread over the first 17 s, plus up to 3 s of jitter. With 12 hosts,
            // probe 3 waits 17000/12*3 = 4250 ms plus 0 to 2999 ms.
            val startDelay =
                (((expectTestMillis.toFloat() - 3000) / testCount * i).toLong() + Random.nextInt(
                    3000
                ))
            // Adding coroutineContext makes each probe a child of the calling coroutine's job
            // while running on ioDispatcher.
            deferredList.add(
                GlobalScope.async(
                    coroutineContext + ioDispatcher,
                    start = CoroutineStart.LAZY
                ) {
                    delay(startDelay)
                    val testStartTime = System.currentTimeMillis()

                    val pool = getQosPool()!!
                    // Reuses a pooled buffer when one is free; the finally block returns it to the
                    // pool.
                    var buf = (pool.queue.poll() ?: pool.allocate()) as ByteBuffer
                    buf.clear()
                    pool.allocatedCount.incrementAndGet()
                    var chan: DatagramChannel? = null
                    val packetId = Random.nextLong(Long.MAX_VALUE)
                    try {
                        buf.clear()
                        buf.put(testHostDnsQuery.toWire())
                        qos.packetSent(packetId)
                        // A child of this probe, so the probe's Deferred completes only after this
                        // interim report has run.
                        launch {
                            delay(3000)
                            qosObserver1(
                                qosObserver,
                                qos.getLruDropRate(),
                                qos.getLruErrorRate(),
                                getDnsLatency(dnsTimeSpent),
                                vpnConnected.element
                            )
                        }
                        chan = DatagramChannel.open()
                        // A 10 s timeout throws TimeoutCancellationException, a
                        // CancellationException, so the catch below records no failure for it.
                        buf = withTimeout(10000) {
                            relayDatagram(
                                buf, localAddress, chan!!
                            )
                        }

                        buf.compact().flip()
                        buf.position(0)
                        // Parsing throws on malformed wire data, which lands in the catch and
                        // marks the packet failed.
                        Message(buf)
                        qos.packetOk(packetId)
                        // Latency counts from just after the start delay, so it also includes
                        // taking a buffer and opening the channel.
                        dnsTimeSpent.add((System.currentTimeMillis() - testStartTime).toInt())
                    } catch (e: Exception) {
                        if (e !is CancellationException) {
                            qos.packetFail(packetId)
                            DnsGuardLooperLog { "dnsQos fail" }
                        }
                    } finally {

                        getQosPool()?.release(buf)
                        if (chan != null) {
                            AndroidNetHelper.closeChannel(chan, "unknown")
                        }
                    }

                    // For example, a probe that took 400 ms then sleeps 19600 ms.
                    val endDelay = expectTestMillis - (System.currentTimeMillis() - testStartTime)
                    delay(max(endDelay, 0L))
                })
        }

        val cm: ConnectivityManager? = AndroidNetHelper.getConnectivityManager(context)
        val networks = cm?.allNetworks ?: arrayOf<Network>()

        val failNetworkCount = AtomicInteger(0)
        for (network in networks) {
            // getByName blocks while it resolves, so these probes run on Dispatchers.IO rather
            // than the single I/O thread.
            deferredList.add(GlobalScope.async(
                Dispatchers.IO,
                start = CoroutineStart.LAZY
            ) {
                val delayMillis: Long = expectTestMillis.toLong()
                val findAndroidVpnStart = System.currentTimeMillis()

                try {
                    DnsGuardLooperLog { " start find test vpn host on network=$network" }
                    // The lookup goes through this network's resolver; any address other than the
                    // fixed one counts as a failure.
                    val vpnGateway = network.getByName(TextTable.decode("VB2LIGHT"))
                    if (vpnGateway.hostAddress != "172.19.0.3")
                        throw IllegalArgumentException("not the correct dns ip")

                    DnsGuardLooperLog { " find test vpn host on network=$network and host=${vpnGateway.hostName} address=${vpnGateway.hostAddress}" }
                    vpnConnected.element = true
                } catch (e: Exception) {
                    DnsGuardLooperLog { " find test vpn host on network=$network error time=${System.currentTimeMillis() - findAndroidVpnStart}" }

                    // Only when every network fails does the flag turn false: with 3 networks, 2
                    // failures leave it true. With no networks there are no probes, and it stays
                    // true.
                    if (failNetworkCount.incrementAndGet() >= networks.size) {
                        vpnConnected.element = false
                    }
                }
                delay(max(delayMillis - (System.currentTimeMillis() - findAndroidVpnStart), 0L))
            })
        }
        // Resumes as soon as the first of the probes completes.
        select<Unit> {
            deferredList.forEach { deferred ->
                deferred.onAwait { }
            }
        }

        DnsGuardLooperLog { qos.summary() }
        // Qos and the latency queue may still receive results from probes that are still running
        // when this list is built.
        return listOf(
            qos.getLruErrorRate(),
            qos.getLruDropRate(),
            getDnsLatency(dnsTimeSpent),
            if (vpnConnected.element) 1.0f else 0.0f
        )
    }

    // True when some non-VPN cellular, Wi-Fi or Ethernet network offers unrestricted internet access.
    private fun hasNonVpnNetwork(): Boolean {
        // A missing ConnectivityManager means no networks are checked, so the result is false.
        val cm: ConnectivityManager? =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.getAllNetworks()?.forEach {
                val cm: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val caps: NetworkCapabilities? = cm?.let { manager -> AndroidNetHelper.networkCapabilities(manager, it) }
                val hasVpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                val isActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                        || caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                        || caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
                val isUse = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                val isNotRestricted =
                    caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) == true
                       val isNotVpn = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true

                // forEach is inline, so this return leaves hasNonVpnNetwork itself as soon as one
                // network qualifies. A network whose capabilities are null fails every test.
                if (isActive && isUse && isNotRestricted && !hasVpn && isNotVpn) {

                    return true
                }
            }
        return false
    }
}
