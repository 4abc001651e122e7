package app.dns

import app.proxy.ProtectWorker
import com.miderex.core.BaseVpnService
import java.io.IOException
import java.net.InetAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import org.xbill.DNS.Message
import org.xbill.DNS.Opcode
import org.xbill.DNS.Rcode
import org.xbill.DNS.Type

/**
 * Acts as a suspend function object: invoke writes the answer to one DNS request into the shared
 * buffer and reports how it was answered through the Ref flags, which the caller can read after it
 * returns. The host Ref receives the queried name, and each path below sets localFlag, remoteFlag,
 * fallbackFlag or aclFlag to match its outcome.
 */
class DnsResolveCoroutine(
    private val request: Message,
    private val localFlag: Ref.BooleanRef,
    private val remoteFlag: Ref.BooleanRef,
    private val host: Ref.ObjectRef<String>,
    private val buffer: ByteBuffer,
    private val resolver: Dns2Socks5Client,
    private val fallbackFlag: Ref.BooleanRef,
    private val aclFlag: Ref.BooleanRef,
    private val shortcutFlag: Ref.BooleanRef,
    private val startTime: Long,
) : suspend (CoroutineScope) -> ByteBuffer? {

    override suspend fun invoke(scope: CoroutineScope): ByteBuffer? {

        // The remote lookup is created lazily, so nothing is sent unless a path awaits it. Every
        // path that answers locally calls cancelAndJoin before clearing the buffer, so the job
        // never runs and never writes into the shared buffer.
        val remote = scope.async(start = CoroutineStart.LAZY) {
            // Only an A query whose name is in aclHosts, while useAclDispatch is on, goes to
            // aclAddress. Every other request, including non-QUERY opcodes and other record types,
            // goes to directAddress.
            var address: SocketAddress = resolver.directAddress
            if (request.header.opcode == Opcode.QUERY) {

                val question = request.question
                if (question != null && question.type == Type.A) {

                    val name = request.question.name.toString(true)
                    address = if (BaseVpnService.useAclDispatch && Dns2Socks5Client.aclHosts.contains(name)) resolver.aclAddress else resolver.directAddress
                }
            }

            // queryRemote returns a pair: the second element is copied into fallbackFlag and the
            // first becomes the awaited result.
            val result = Dns2Socks5Client.queryRemote(resolver, request, buffer, address)
            fallbackFlag.element = result.second
            return@async result.first
        }

        try {
            // Non-QUERY opcodes are forwarded before the question is read, because the later steps
            // dereference it without a null check.
            if (request.header.opcode != Opcode.QUERY) {
                localFlag.element = false
                remoteFlag.element = true
                // Log message lambdas are built here but never printed.
                val notQueryLog = { "Not a query DNS request!" }
                return remote.await()
            }

            val question = request.question
            val isIpv6 = question != null && question.type == Type.AAAA

            // toString(true) drops the trailing dot, so "example.com." becomes "example.com". A
            // single label such as "printer" has no dot and is treated as junk.
            host.element = question.name.toString(true)
            val isJunk = !host.element.contains(".")

            // The prefix check ignores case. It returns a canned answer: an A query gets
            // defAddress and an AAAA query gets no records, written into the cleared shared
            // buffer.
            if (host.element.startsWith("VB2LIGHT", true)) {
                remote.cancelAndJoin()
                buffer.clear()
                localFlag.element = false
                remoteFlag.element = true
                val testLog = { "Get a DNS Host=" + host.element + " " + (if (isIpv6) "ipv6" else "ipv4") + " test request, return ip: 172.19.0.3" }
                val addresses: List<InetAddress> = if (isIpv6) {

                    emptyList()
                } else {
                    Dns2Socks5Client.defAddress
                }

                return Dns2Socks5Client.buildResponse(
                    request,
                    addresses,
                    null,
                    result = buffer
                )
            }

            // Gives the same answers as the prefix above but with a 10 second TTL, after
            // prepareLocalSend. Unlike that path, it leaves remoteFlag untouched.
            if (host.element.startsWith("LIGHTVB2", true)) {
                remote.cancelAndJoin()
                val sentLog = { "Get a DNS Host=" + host.element + " " + (if (isIpv6) "ipv6" else "ipv4") + " Ips sent to local.c request, return ip: 172.19.0.3" }
                val sendLog = { "send Host=" + host.element + " to local.c" }

                resolver.prepareLocalSend()

                val localTimeLog = {
                    "dns 2 local.c in=" + (System.currentTimeMillis() - startTime)
                }

                buffer.clear()
                localFlag.element = false
                val addresses: List<InetAddress> = if (isIpv6) {

                    emptyList()
                } else {
                    Dns2Socks5Client.defAddress
                }

                return Dns2Socks5Client.buildResponse(
                    request,
                    addresses,
                    null,
                    10L,
                    buffer
                )
            }

            // If local DNS is disabled or there is no active network, the answer is SERVFAIL. flip
            // sets position 0 and the limit to the wire length, so the caller reads only this
            // response.
            if (!resolver.useLocalDns || ProtectWorker.activeNetwork(resolver.vpnService) == null) {
                localFlag.element = false
                remoteFlag.element = true
                fallbackFlag.element = false
                remote.cancelAndJoin()
                buffer.clear()
                val response = Dns2Socks5Client.newResponse(request)
                response.header.rcode = Rcode.SERVFAIL
                buffer.put(response.toWire())
                buffer.flip()
                val noNetworkLog = { "close dns query due to no network, return server fail" }
                return buffer
            }

            // AAAA is answered NOERROR with no records when IPv6 is blocked, so clients fall back
            // to IPv4. Junk hosts get NXDOMAIN (rcode 3). Both answers carry a 300 second TTL.
            if (isIpv6 && resolver.settings.blockIpv6 || isJunk) {
                remote.cancelAndJoin()
                buffer.clear()
                localFlag.element = false
                remoteFlag.element = true
                if (isIpv6 && resolver.settings.blockIpv6 && !isJunk) {
                    val ipv6Log = { "We can't handle a ipv6 host=" + host.element + " DNS request!" }
                } else {
                    val junkLog = { "we will return no exist domain for this junk host=" + host.element + " DNS request!" }
                }

                // Junk takes precedence. An AAAA query for "printer" gets NXDOMAIN even when IPv6
                // is blocked, while an AAAA query for "example.com" gets NOERROR.
                val rcode = if (isIpv6 && resolver.settings.blockIpv6 && !isJunk) Rcode.NOERROR else Rcode.NXDOMAIN

                return Dns2Socks5Client.buildResponse(
                    request,
                    emptyList(),
                    null,
                    300L,
                    buffer,
                    rcode
                )
            }

            // Any remaining non-A type, including AAAA when IPv6 is not blocked, is passed to the
            // remote resolver unchanged.
            if (question.type != Type.A) {
                // remote.await is reached here with remoteFlag already set, so any exception it
                // throws still ends in the SERVFAIL handler below.
                localFlag.element = false
                remoteFlag.element = true
                val nonIpv4Log = { "We can't handle a non-ipv4(" + question?.type + ") DNS request for " + host.element + "!" }
                return remote.await()
            }

            // Only A queries reach this point. aclFlag records whether the name is in aclHosts,
            // the same set the remote job uses to choose aclAddress.
            resolver.logHost(host.element)
            aclFlag.element = Dns2Socks5Client.aclHosts.contains(host.element)

            // findAlias maps the host to an alias key, or the host itself is used. Each stored
            // string is passed through InetAddress.getByName. takeIf turns an empty list into
            // null, so an empty entry falls through to the next table.
            val aliasKey = HostAliasTable.findAlias(host.element) ?: host.element
            val adMobIps = HostAliasTable.aliasIps[aliasKey]?.toList()?.map { InetAddress.getByName(it) }?.takeIf { it.isNotEmpty() }
            if (adMobIps != null) {
                remote.cancelAndJoin()
                buffer.clear()
                localFlag.element = false
                val admobLog = { "Get a Admob DNS Host=" + host.element + " CUSTOM request" }
                val adLog = { "Get a ad Host=" + host.element + " return our us response" }
                val admobTimeLog = {
                    "dns 2 admob in=" + (System.currentTimeMillis() - startTime)
                }

                return Dns2Socks5Client.buildResponse(
                    request,
                    adMobIps,
                    result = buffer
                )
            }

            // This table is keyed by the exact host with no alias lookup, and it is consulted only
            // when the alias table gave no addresses.
            val customIps = LocalHostIpTable.getInstance().hostIps[host.element]?.toList()?.map { InetAddress.getByName(it) }?.takeIf { it.isNotEmpty() }
            if (customIps != null) {
                remote.cancelAndJoin()
                buffer.clear()
                localFlag.element = false
                val customLog = { "Get a DNS Host=" + host.element + " CUSTOM request" }

                return Dns2Socks5Client.buildResponse(
                    request,
                    customIps,
                    result = buffer
                )
            }

            // Check if it's a local domain
            if (!Dns2Socks5Client.isLocalDomain(resolver, host.element) && !LocalHostIpTable.getInstance().localHosts.contains(host.element)) {
                // A name that neither isLocalDomain nor localHosts claims is sent to the remote
                // resolver. Each branch here awaits the same lazy job.
                val remoteLog = { "Get a DNS REMOTE Host=" + host.element + " request" }
                if (resolver.skipRemote) {
                    return remote.await()
                }

                val filtered = resolver.remoteFilter?.matches(host.element) == true
                if (filtered) {
                    return remote.await()
                }

                return remote.await()
            }

            // queryLocal receives the still-unstarted remote job along with the request. A null
            // result means no local answer, so the remote lookup is awaited instead.
            val localResult = resolver.queryLocal(remote, request, host.element, buffer, true)
            if (localResult == null) {
                return remote.await()
            }
            // Cancelling before returning keeps the lazy remote job from later writing into the
            // buffer that holds the local answer.
            remote.cancelAndJoin()
            return localResult
        } catch (e: Exception) {
            // Every exception ends in SERVFAIL, including a timeout, a cancellation or an address
            // conversion failure. The flags then report a remote outcome without fallback, and the
            // buffer is rebuilt from scratch, as in the no-network branch.
            localFlag.element = false
            remote.cancelAndJoin()
            remoteFlag.element = true
            fallbackFlag.element = false
            if (e is TimeoutCancellationException) {
                val timeoutLog = { request.question.name.toString(true) + " Remote resolving timed out" }
            } else if (e !is CancellationException) {
                val ioError = e is IOException
            }

            buffer.clear()
            val response = Dns2Socks5Client.newResponse(request)
            response.header.rcode = Rcode.SERVFAIL
            buffer.put(response.toWire())
            buffer.flip()
            return buffer
        }
    }
}
