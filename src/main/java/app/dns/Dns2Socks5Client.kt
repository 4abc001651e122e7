/*
 * Runs the VPN's DNS resolver on a nonblocking UDP listener: each query is parsed with dnsjava and
 * either answered locally or forwarded over UDP or TCP to the SOCKS5 addresses, framed by
 * RemoteDns. localResolved tries the device resolver, then sends the raw query to fallbackDns.
 * Forwarded answers are rewritten to keep only the CNAME chain from the asked name, with a
 * randomized TTL and one A record at the chain's end. That address is stored in AclStore for
 * bypass or pass routing. All coroutines share one single-thread dispatcher and wait on sockets
 * through one ChannelWaiter, which stop shuts down.
 */
package app.dns

import android.content.Context
import com.miderex.core.BaseVpnService
import com.miderex.core.model.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import net.AndroidNetHelper
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.CNAMERecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/**
 * The class is its own CoroutineScope, so each launch inside it runs on the single-thread
 * dispatcher below.
 */
class Dns2Socks5Client(
    val vpnService: BaseVpnService,
    val context: Context,
    private val localResolver: suspend (String) -> Array<InetAddress>,
    val remoteDns: RemoteDns,
    val socks5Server: SocketAddress,
    val usSocks5Server: SocketAddress,
    hosts: Hosts,
    var resolverConfig: Any?,
    var proxy: Proxy,
    getHost: (String, String) -> List<String>,
    insertHost: (String, String, List<String>) -> Unit,
    val logHost: (String) -> Unit,
) : CoroutineScope {

    /**
     * Set by start and cleared by stop.
     */
    var running = false
    var summary: Summary? = null
    /**
     * Every coroutine this scope launches, and the channel monitor, run on this one thread, so
     * queries are handled one step at a time.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * The UDP receive loop in forward keeps waiting only while this is true; stop clears it so
     * waiting reads can end.
     */
    var enabled = true
    private val channelWaiter = ChannelWaiter(dispatcher)
    @JvmField
    val requestCount = AtomicInteger(0)
    /**
     * Twenty buffers labelled "packet", created on first use; send2Local takes one and always
     * returns it.
     */
    private val bufferPool: BufferPool by lazy { BufferPool("packet", 20) }
    /**
     * The two counters choose the transport tried first. UDP starts at 0 and TCP at 3, so UDP
     * leads until it has failed four times: at 4 > 3, TCP is tried first.
     */
    private val udpFailCount = AtomicInteger(0)
    private val tcpFailCount = AtomicInteger(3)
    var useLocalDns = true
    val settings = Settings()
    var skipRemote = false
    var remoteFilter: Regex? = null

    /** AAAA questions are answered empty while blockIpv6 is set; the tunnel carries IPv4 only. */
    class Settings(var blockIpv6: Boolean = true)

    // The names the receive and reply paths and the per-query policy use
    val directAddress get() = socks5Server
    val aclAddress get() = usSocks5Server
    internal val socketWaiter get() = channelWaiter
    val packetPool get() = bufferPool
    val inFlight get() = requestCount
    suspend fun resolveReply(requestId: Long, buffer: ByteBuffer) = resolve(requestId, buffer)
    suspend fun queryLocal(key: Deferred<ByteBuffer>, message: Message, host: String, result: ByteBuffer, resolveLocally: Boolean) =
        localResolved(key, message, host, result, resolveLocally)
    fun prepareLocalSend() = send2Local()

    /** Where a local name goes when the device networks give no answer. */
    var fallbackDns: SocketAddress = InetSocketAddress("8.8.8.8", 53)
    private var listener: DatagramChannel? = null

    /** Binds the UDP listener at [address]; each datagram is answered by a PacketResolver. */
    fun start(address: SocketAddress) {
        // The channel is nonblocking, so the receive loop has to wait for readability through the
        // ChannelWaiter rather than block the dispatcher thread.
        val channel = DatagramChannel.open()
        channel.configureBlocking(false)
        channel.bind(address)
        listener = channel
        running = true
        // The receive loop runs on the scope's dispatcher, on the same thread as the forwarding it
        // triggers.
        launch { ReceiveLoop(this@Dns2Socks5Client, channel).run() }
    }

    /** Closes the listener and ends the channel monitor. */
    suspend fun stop() {
        // Both flags are cleared before the listener closes, so loops that check them stop instead
        // of retrying on a closed channel.
        running = false
        enabled = false
        listener?.close()
        channelWaiter.stop(dispatcher).join()
    }

    /**
     * Returns the answer buffer, the host name the resolve step recorded, and a success flag.
     */
    suspend fun resolve(requestId: Long, buffer: ByteBuffer): Triple<ByteBuffer, String, Boolean> {
        val message = try {
            Message(buffer)
        } catch (e: IOException) {
            // A packet that dnsjava cannot parse is passed on unchanged over UDP to socks5Server,
            // with an empty host and success false.
            return Triple(forward(buffer, socks5Server, false), "", false)
        }
        // These Ref holders let DnsResolveCoroutine write the host and its flags back to this
        // frame.
        val host = Ref.ObjectRef<String>().apply { element = "" }
        val remote = Ref.BooleanRef()
        val resolved = Ref.BooleanRef()
        // AAAA queries skip the answer rewriting below.
        val useIpv6 = message.question?.type == Type.AAAA
        // DnsResolveCoroutine answers local, alias and fixed names itself and sends the rest to
        // queryRemote; every answer then feeds the bypass / pass rules.
        val response = coroutineScope(DnsResolveCoroutine(message, Ref.BooleanRef(), remote, host, buffer, this, resolved, Ref.BooleanRef(), Ref.BooleanRef(), requestId))
            ?: return Triple(buffer, host.element, false)
        // Local answers count as success. A remote query counts only if it was resolved:
        // remote=true with resolved=false gives false.
        val success = !remote.element || resolved.element
        return Triple(handleDnsResponseIps(host.element, response, useIpv6), host.element, success)
    }

    // Tries the preferred transport first, then the other one; answers SERVFAIL when both fail
    suspend fun queryRemote(message: Message, buffer: ByteBuffer, address: SocketAddress): Pair<ByteBuffer, Boolean> {
        // On a tie, UDP goes first.
        val useUdp = udpFailCount.get() <= tcpFailCount.get()
        concreteDnsJob(buffer, address, useUdp)?.let { return Pair(it, true) }
        // Only the transport that failed is charged.
        if (useUdp) udpFailCount.incrementAndGet() else tcpFailCount.incrementAndGet()
        // forward reused the buffer to receive, so the query is written back from the parsed
        // message before the second attempt.
        buffer.clear()
        buffer.put(message.toWire())
        buffer.flip()
        concreteDnsJob(buffer, address, !useUdp)?.let { return Pair(it, true) }
        if (!useUdp) udpFailCount.incrementAndGet() else tcpFailCount.incrementAndGet()
        buffer.clear()
        // The SERVFAIL reply keeps the request's id and question, so the client can match it.
        val failure = prepareDnsResponse(message)
        failure.header.rcode = Rcode.SERVFAIL
        buffer.put(failure.toWire())
        buffer.flip()
        return Pair(buffer, false)
    }

    /**
     * && binds tighter than ||. The result is true when transparent mode is on and the host is in
     * neither the domain list nor the remote list. It is also true when bypass mode is on and the
     * local list matches the host.
     */
    fun isPassHost(host: String): Boolean {
        return BaseVpnService.useTransparent && !isInHostList(host) &&
            !RemoteHostList.holder.getInstance().matchesHost(host, if (BaseVpnService.useBypassHost) 1 else 2) ||
            BaseVpnService.useBypassHost &&
            LocalHostList.holder.getInstance().matchesHost(host, if (BaseVpnService.useBypassHost) 1 else 0)
    }

    /**
     * Rewrites an upstream answer in place. It keeps the CNAME chain and the first A record at the
     * chain's end, then gives all of them one random TTL. When routing lists are active, it
     * records that address in AclStore.
     */
    private suspend fun handleDnsResponseIps(host: String, buffer: ByteBuffer, useIpv6: Boolean): ByteBuffer {
        // Names holding either marker, and AAAA queries, are returned untouched.
        if (host.contains("LIGHTVB2") || host.contains("VB2LIGHT") || useIpv6) return buffer
        // compact then flip moves the unread bytes to index 0 and limits the buffer to them, so
        // Message parses from the start.
        buffer.compact().flip()
        val response = Message(buffer)
        NoLog.e(TAG) { "Get a DNS Host=$host before Message=$response" }
        var firstRecord = false
        // records is a copied list, so removing records from the message below does not disturb
        // these loops.
        val records = response.getSectionArray(Section.ANSWER).toList()
        // Only questions carrying the first question's name are kept.
        response.getSectionArray(Section.QUESTION)
            .toList().forEachIndexed { _, question ->
                if (question.name.toString(true) != response.question.name
                        .toString(true)
                ) response.removeRecord(question, Section.QUESTION)
            }

        val matched = arrayListOf(host)
        var lastName: String = host
        val cnames = records.filterIsInstance<CNAMERecord>().toMutableList()
        // Follows the CNAME chain from the queried name. For a.com → b.net → c.org, matched ends
        // as [a.com, b.net, c.org] and lastName as c.org. Each CNAME is used at most once, so a looping
        // chain still ends.
        do {
            val sameAs = cnames.firstOrNull { matched.contains(it.name.toString(true)) }
            if (sameAs != null) {
                cnames.remove(sameAs)
                matched.add(sameAs.alias.toString(true))
                lastName = sameAs.alias.toString(true)
            }
        } while (sameAs != null)
        // CNAMEs whose owner is not on the chain are dropped.
        records.forEach { x -> if (x is CNAMERecord && !matched.contains(x.name.toString(true))) response.removeRecord(x, Section.ANSWER) }
        // nextLong(1800) gives 0..1799, so every rewritten record gets a TTL from 1800 to 3599
        // seconds.
        val ttl = Random.nextLong(1800L) + 1800L
        for (x in records) {
            if (x is CNAMERecord) {
                // The record is replaced rather than edited. Re-adding puts it at the end of the
                // answer section.
                val new = CNAMERecord(x.name, x.dClass, ttl, x.alias)
                response.removeRecord(x, Section.ANSWER)
                response.addRecord(new, Section.ANSWER)
            } else if (x is ARecord) {
                val t = x.name.toString(true)
                // Only the first A record owned by the chain's last name is kept. With two A
                // records for c.org, the second is deleted, as is any A record for a.com.
                if (!firstRecord && lastName == t) {
                    NoLog.e(TAG) { "Get a DNS Host=$host record Host=$t response-> ip:${x.address.hostAddress}" }
                    firstRecord = true
                    val new = ARecord(x.name, x.dClass, ttl, x.address)
                    response.removeRecord(x, Section.ANSWER)
                    response.addRecord(new, Section.ANSWER)
                    if (BaseVpnService.useBypassHost || BaseVpnService.usePassHost) {
                        val ishost = isInHostList(host)
                        if (!ishost) {
                            NoLog.e(TAG) { "add host to not ${if (BaseVpnService.useBypassHost) "bypass" else "pass"} list $host ips = ${x.address.hostAddress}" }
                        }
                        val hostAddress = x.address.hostAddress
                        val recordTtl = x.ttl
                        // The store is updated on AclStore's own dispatcher. A true result means
                        // the address is new to the routing state, which triggers send2Local.
                        if (withContext(AclStore.dispatcher) {
                                AclStore.addAddress(host, ishost, hostAddress, recordTtl)
                            }) {
                            NoLog.e(TAG) { "start ${if (BaseVpnService.useBypassHost) "bypass" else "pass"} host=$host address=${x.address.hostAddress}" }
                            send2Local()
                        }
                    }
                } else {
                    NoLog.e(TAG) { "Get a DNS Host=$host record Host=$t deleted" }
                    response.removeRecord(x, Section.ANSWER)
                }
            }
        }
        NoLog.e(TAG) { "Get a DNS Host=$host after Message=$response" }
        // The rewritten message goes back into the caller's buffer, ready to read.
        buffer.clear()
        buffer.put(response.toWire()).flip()
        return buffer
    }

    /**
     * Sends one query over the chosen transport and returns the validated answer, or null on any
     * error. A withTimeout expiry is a CancellationException, so it returns null without calling
     * onFailure or logging.
     */
    private suspend fun concreteDnsJob(dnsBuffer: ByteBuffer, socks5Server: SocketAddress, isUdp: Boolean): ByteBuffer? {
        var result = dnsBuffer
        result.position(0)
        return try {
            summary?.onRequest(-1L)
            result = withTimeout(10000L) {
                // forward takes a useTcp flag, hence the negation.
                forward(result, socks5Server, !isUdp)
            }
            result.compact().flip()
            result.position(0)
            // parsing validates the answer and moves the position to its end
            Message(result)
            // The limit is cut to the end of the parsed message, so any trailing bytes after it
            // are not passed on.
            result.limit(result.position())
            result.position(0)
            summary?.onSuccess(-1L)
            NoLog.e(TAG) { "dns by ${if (isUdp) "udp" else "tcp"} success" }
            result
        } catch (e: Exception) {
            if (e !is CancellationException) {
                summary?.onFailure(-1L)
                NoLog.e(TAG) { "dns by ${if (isUdp) "udp" else "tcp"} fail" }
            }
            null
        }
    }

    /**
     * Answers a query outside the remote path. When resolveLocally is set, the injected resolver
     * gets 10 seconds and its addresses become an A/AAAA reply. Otherwise, or when it yields
     * nothing, the raw query goes to fallbackDns. Any error returns null.
     */
    suspend fun localResolved(key: Deferred<ByteBuffer>, message: Message, host: String, result: ByteBuffer, resolveLocally: Boolean): ByteBuffer? {
        var socket: DatagramSocket? = null
        try {
            NoLog.e(TAG) { "Get a Local request DNS(type=${message.question.type},host=${host})" }
            val locals = if (resolveLocally) {
                try {
                    withTimeout(10000L) {
                        localResolver(host)
                    }
                } catch (ex: TimeoutCancellationException) {
                    NoLog.e(TAG) { "Local resolving timed out, falling back to remote resolving" }
                    null
                } catch (ex: UnknownHostException) {
                    NoLog.e(TAG) { "Local resolving unknown host=$host" }
                    null
                } catch (e: Exception) {
                    NoLog.e(TAG) { "Local resolving error" }
                    null
                }
            } else {
                null
            }
            // An empty array is handled like a failed lookup and falls through to fallbackDns.
            if (!locals.isNullOrEmpty()) {
                result.clear()
                NoLog.e(TAG) { "Local DNS(type=${message.question.type},host=${host}) result=${locals.asList().joinToString(separator = " ") { it.hostAddress }}" }
                return buildResponse(
                    message,
                    locals.asList().distinctBy { it.hostAddress },
                    result = result
                )
            }
            val received = withTimeout(10000L) {
                socket = DatagramSocket()
                val udpDnsPkt = message.toWire()
                // The socket is passed to vpnService.protect before the first send.
                vpnService.protect(socket)
                socket?.soTimeout = 10000
                socket?.send(
                    DatagramPacket(
                        udpDnsPkt, 0, udpDnsPkt.size, fallbackDns
                    )
                )
                // Only 512 bytes are read; a longer reply is cut to 512 by receive.
                val receive = ByteArray(512)
                val returnPacket = DatagramPacket(receive, 0, 512)
                socket?.receive(returnPacket)
                Triple(receive, returnPacket.offset, returnPacket.length)
            }
            result.clear()
            result.put(received.first, received.second, received.third).flip()
            NoLog.e(TAG) { "Local resolving $host success by 8.8.8.8" }
            return result
        } catch (e: Exception) {
            NoLog.e(TAG) { "Local resolve error" }
            return null
        } finally {
            // The socket is closed on every exit path, and a close error is only logged.
            try {
                socket?.close()
            } catch (e: Exception) {
                NoLog.e(TAG) { "Local resolve datagram socket close error" }
            }
        }
    }

    /**
     * Matches only when the list's mode agrees with the current bypass setting. Entry example.com
     * matches example.com and a.example.com but not badexample.com.
     */
    fun isInHostList(host: String): Boolean {
        val domainList = DomainList.instance
        val mode = if (BaseVpnService.useBypassHost) 1 else 2
        if (domainList.mode != mode) return false
        return domainList.domains.any { it == host || host.endsWith(".$it") }
    }

    companion object {
        val aclHosts get() = adHosts
        val defAddress get() = vpnDnsAddresses
        fun newResponse(request: Message) = prepareDnsResponse(request)
        fun isLocalDomain(client: Dns2Socks5Client, host: String) = client.isInHostList(host)
        suspend fun queryRemote(client: Dns2Socks5Client, message: Message, buffer: ByteBuffer, address: SocketAddress) =
            client.queryRemote(message, buffer, address)

        private val vpnDnsAddresses = listOf(InetAddress.getByName("172.19.0.3"))

        /**
         * A fixed A query built once; send2Local sends a copy of it.
         */
        val GOOGLE_DNS_QUERY: ByteArray by lazy {
            val query = Record.newRecord(Name.fromString("google.com."), Type.A, DClass.IN, 120L)
            Message.newQuery(query).toWire()
        }

        val adHosts =
            hashSetOf("www.googletagservices.com", "pagead2.googlesyndication.com", "pagead2.googleadservices.com", "googleads.g.doubleclick.net", "lh3.googleadsserving.cn", "tpc.googlesyndication.com", "www.google-analytics.com")

        private val TAG: String = Dns2Socks5Client::class.java.simpleName

        /**
         * Builds a reply for request with one A or AAAA record per address, then one CNAME per
         * alias, all with the same ttl. Any other address type throws IllegalStateException. The
         * wire bytes are appended at result's current position before the flip, so callers clear
         * it first, as localResolved does.
         */
        @Throws(TextParseException::class)
        fun buildResponse(
            request: Message,
            results: List<InetAddress>,
            alias: List<String>? = emptyList(),
            ttl: Long = 2400L,
            result: ByteBuffer,
            rCode: Int = Rcode.NOERROR,
        ): ByteBuffer {
            val response = prepareDnsResponse(request)
            response.header.rcode = rCode
            for (address in results) {
                response.addRecord(
                    when (address) {
                        is Inet4Address -> ARecord(response.question.name, DClass.IN, ttl, address)
                        is Inet6Address -> AAAARecord(response.question.name, DClass.IN, ttl, address)
                        else -> throw IllegalStateException("Unsupported address $address")
                    }, Section.ANSWER
                )
            }
            alias?.let {
                for (name in it) {
                    response.addRecord(
                        CNAMERecord(response.question.name, DClass.IN, ttl, Name.fromString(name)),
                        Section.ANSWER
                    )
                }
            }
            NoLog.e(TAG) { "response a DNS local resolved=${request.question.type}" }
            return result.put(response.toWire()).apply { flip() }
        }

        /**
         * Copies the id, marks the message as a response, mirrors RD, and sets AD unless the
         * request set CD. It also copies the question, so the reply matches its query.
         */
        fun prepareDnsResponse(request: Message): Message {
            val response = Message(request.header.id)
            response.header.setFlag(Flags.QR.toInt())
            if (request.header.getFlag(Flags.RD.toInt())) response.header.setFlag(Flags.RD.toInt())
            if (!request.header.getFlag(Flags.CD.toInt())) response.header.setFlag(Flags.AD.toInt())
            request.question?.let { response.addRecord(it, Section.QUESTION) }
            NoLog.e(TAG) { "prepareDnsResponse a DNS local resolved=${request.question.type}" }
            return response
        }
    }

    /**
     * Sends request to destAddress and reads the answer back into the same buffer, which therefore
     * needs room for the reply. Socket readiness is awaited through channelWaiter, so the
     * dispatcher thread is never blocked.
     */
    suspend fun forward(
        request: ByteBuffer,
        destAddress: SocketAddress,
        useTcp: Boolean,
    ): ByteBuffer {
        System.currentTimeMillis()
        request.position(0)
        if (!useTcp) {
            return DatagramChannel.open().use { udpSocket ->
                udpSocket.configureBlocking(false)
                channelWaiter.await(udpSocket, SelectionKey.OP_WRITE)

                // A nonblocking send can write zero bytes; check turns that into an
                // IllegalStateException, which callers catch.
                check(udpSocket.send(remoteDns.wrapUdp(request), destAddress) > 0)
                request.clear()
                while (enabled) {
                    channelWaiter.await(udpSocket, SelectionKey.OP_READ)
                    // Datagrams from any other sender are discarded and the buffer is cleared
                    // before the next read.
                    if (udpSocket.receive(request) == destAddress) break
                    request.clear()
                }
                request.flip()
                remoteDns.unwrapUdp(request)
                AndroidNetHelper.release(udpSocket, "${Dns2Socks5Client::class.java.simpleName}-forward")
                request
            }
        }
        return SocketChannel.open().use { tcpSocket ->
            tcpSocket.configureBlocking(false)
            tcpSocket.connect(destAddress)

            val bufferLeft = remoteDns.wrapTcp(request)
            // A nonblocking connect completes later, so finishConnect is retried after each
            // OP_CONNECT wait.
            while (!tcpSocket.finishConnect()) channelWaiter.await(tcpSocket, SelectionKey.OP_CONNECT)
            // Partial writes are continued after each OP_WRITE wait until the framed query is
            // fully sent.
            while (tcpSocket.write(bufferLeft) >= 0 && bufferLeft.hasRemaining()) {
                channelWaiter.await(tcpSocket, SelectionKey.OP_WRITE)
            }

            request.clear()
            // readTcp gets the socket's read function and a suspending callback to wait for more
            // data, so framing is handled by RemoteDns.
            remoteDns.readTcp(request, tcpSocket::read) {
                channelWaiter.await(
                    tcpSocket, SelectionKey.OP_READ
                )
            }
            AndroidNetHelper.release(tcpSocket, "${Dns2Socks5Client::class.java.simpleName}-forward")
            request
        }
    }

    /**
     * Each access builds a new SupervisorJob, so each launch gets its own parent job and one
     * failing coroutine does not cancel the others.
     */
    override val coroutineContext: CoroutineContext
        get() = dispatcher + SupervisorJob()

    /**
     * When the active AclStore address list holds at most ten entries, AclStore.job is cancelled.
     * The fixed query is then sent over UDP through socks5Server with a 3 second limit. The answer
     * is discarded, and errors are only logged.
     */
    fun send2Local() {
        if ((if (AclStore.isBypass()) AclStore.bypassAddresses() else AclStore.passAddresses()).size <= 10)
            AclStore.job?.cancel()
        launch {
            val dnsBuffer = bufferPool.acquire()
            dnsBuffer.clear()
            // A copy is written so the shared query bytes are never touched by the buffer.
            dnsBuffer.put(GOOGLE_DNS_QUERY.clone())
            dnsBuffer.flip()
            try {
                withTimeout(3000L) {
                    forward(dnsBuffer, socks5Server, false)
                }
            } catch (e: Exception) {
                NoLog.e(TAG) { "send direct ips to local" }
            }
            // Reached on success and on any caught error, so the pooled buffer is always returned.
            bufferPool.release(dnsBuffer)
        }
    }
}
