/*
 * Runs a Unix-domain socket server that other code uses to pass socket descriptors so they can be
 * excluded from the VPN with VpnService.protect. Each reply is one status byte, sometimes followed
 * by raw IP addresses taken from AclStore. start launches a coroutine that is handed this worker
 * and keeps its Job for ProtectWorkerCloseJob to cancel. looper serves one client per pass: it
 * reads an op byte and any passed descriptor, protects and closes that descriptor, writes the
 * reply, then closes the client. The companion picks the first usable non-VPN network, and each
 * nested data type builds one text message when invoked.
 */
package app.proxy

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import app.dns.AclStore
import app.dns.DomainName
import app.util.AndroidNetHelper
import app.util.FileHelper
import com.miderex.core.BaseVpnService
import java.io.FileDescriptor
import java.lang.reflect.Method
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Being its own CoroutineScope lets start call launch directly, so the loop runs on
 * Dispatchers.Default.
 */
class ProtectWorker(val context: Context, private val vpnService: VpnService) : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()
    /**
     * Starts true, and the loop checks it before every pass, after an EBADF accept failure and
     * after a zero op byte.
     */
    val running =
        AtomicBoolean(true) // 如果 running 的 CAS 操作，其预期值 (expect) 和新值 (update) 都是 true，那么这个操作从逻辑上可以看作是一次验证操作，用于检查当前值是否为 true
    /**
     * Stays null until start runs; ProtectWorkerCloseJob cancels and joins whatever is stored
     * here.
     */
    var job: Job? = null
    /**
     * The hidden FileDescriptor method returns the raw int the fd wraps; it is looked up on first
     * use, so a platform without it fails only when a descriptor arrives.
     */
    @delegate:SuppressLint("DiscouragedPrivateApi")
    private val getIntMethod: Method by lazy {
        FileDescriptor::class.java.getDeclaredMethod("getInt$")
    }

    companion object NetworkSelector {
        /**
         * Returns the first network that passes every check, in allNetworks order. It returns null
         * when there is no ConnectivityManager or when no network qualifies.
         */
        fun activeNetwork(context: Context): Network? {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager?.run {
                allNetworks?.forEach { network ->
                    val capabilities = AndroidNetHelper.capabilitiesOf(this, network)
                    // The flags below are all read from this second lookup, and capabilities only
                    // goes into the log message. A null capability set makes every flag false, so
                    // that network is skipped.
                    val current = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                        ?.let { manager -> AndroidNetHelper.capabilitiesOf(manager, network) }
                    val internet =
                        current?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            ?: false
                    val notRestricted =
                        current?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                            ?: false
                    val notVpn =
                        current?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            ?: false
                    val cellular = current?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        ?: false
                    val wifi =
                        current?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
                    val ethernet =
                        current?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ?: false
                    val vpn = current?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
                    val transport = (cellular || wifi || ethernet)
                    // A network must pass both VPN tests: it must lack the VPN transport and also
                    // carry NOT_VPN. For example, Wi-Fi with INTERNET, NOT_RESTRICTED and NOT_VPN
                    // is returned, while a VPN network fails on both tests.
                    val active = transport && internet && notRestricted && !vpn && notVpn
                    CurrentNetworkLog(network, active, capabilities)
                    if (active) {
                        return network
                    }
                }
                return null
            }
            return null
        }
    }

    fun start() {
        // Stores the Job so that it can later be cancelled.
        job = launch { ProtectStartCoroutine(this@ProtectWorker).run() }
    }

    /**
     * Suspends until looper returns, which happens when running turns false, the coroutine is no
     * longer active, or the server cannot be created.
     */
    suspend fun run() = looper()

    // 这里没有起线程，采用的是协程的方式
    suspend fun looper() {
        val file = FileHelper.socketFile(context)
        val localSocket = LocalSocket()
        // Binding to a filesystem path that is still in use fails, so a leftover socket file from
        // an earlier run is removed first.
        file.delete()
        localSocket.bind(LocalSocketAddress(file.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
        // 创建一个新的LocalServerSocket对象，使用 LocalSocket 的 FileDescriptor
        var serverSocket = try {
            // Turns the already bound socket into a listening server. If this fails, the method
            // returns and no server runs.
            LocalServerSocket(localSocket.fileDescriptor)
        } catch (ex: Exception) {
            return
        }

        var s: LocalSocket? = null
        // 一个线程准备退出：当其他线程调用了 running.set(false) 时，当前线程会检测到 running 的值已经改变为 false，从而退出操作
        try {
            while (
                (running.compareAndSet(true, true)
                        && currentCoroutineContext().isActive)

            ) {
                try {
                    // The previous client is closed and s is cleared before accept. A failed
                    // accept therefore leaves s null, and every stream call in the rest of that
                    // pass is skipped.
                    s?.close()
                    s = null
                    s = serverSocket.accept() // 堵塞等待 socket 的连接
                } catch (ex: Exception) {
                    ServerAcceptFailLog(ex)
                    // ebadf bad file descriptor
                    if (ex.message?.lowercase(Locale.ENGLISH)?.contains("ebadf") == true) {
                        if (running.compareAndSet(
                                true,
                                true
                            )
                        ) {
                            delay(400) // delay 并不会阻塞当前线程
                            // Rebuilds the server on the same bound descriptor, and continue
                            // starts a fresh pass that checks the loop condition again.
                            serverSocket = LocalServerSocket(localSocket.fileDescriptor) // 重新创建 LocalServerSocket
                            continue
                        }
                    }
                }

                // 读取一个字节的操作值
                val op = s?.inputStream?.read()

                // read returns -1 at end of stream and null when there is no client. An op of 0
                // closes the client and leaves the loop only if running has turned false;
                // otherwise the pass goes on.
                if (op == 0) {
                    StartAcceptLog(
                        serverSocket
                    )
                    s?.run {
                        AndroidNetHelper.closeQuietly(this, "invoke end")
                    }
                    if (!running.compareAndSet(
                            true,
                            true
                        )
                    ) { // running 已被置为 false 时退出循环
                        break
                    }
                }

                // These are the descriptors that arrived with the byte just read. Only the first
                // one is used, and the count is kept only for the log.
                val descriptors = s?.ancillaryFileDescriptors
                val size = descriptors?.size
                val receivedFd = descriptors?.firstOrNull()
                // ↪ 这里才开始获取 fd
                val invokeFd = receivedFd?.let { getIntMethod.invoke(it) as Int }

                var result = false
                // protect is attempted only when a descriptor arrived, so a request without one
                // always gets the 127 failure code.
                if (!result && invokeFd != null) {
                    result = vpnService.protect(invokeFd)
                }
                if (!result) {
                    AsciiCharLog(
                        op,
                        size,
                        invokeFd,
                        result
                    )
                }
                // The received descriptor is this process's own copy, so it is closed once protect
                // has used it. Os exists only from Lollipop onward, and a close error is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && receivedFd != null) {
                    try {
                        Os.close(receivedFd)
                    } catch (ex: ErrnoException) {
                    }
                }
                try {
                    val acl = AclStore.hosts()
                    val bypassList = AclStore.bypassHosts()
                    // Each flag is read and then cleared, so a raised flag is acted on by only
                    // this one request.
                    val bypassFlag = AclStore.bypassFlag.get()
                    AclStore.bypassFlag.compareAndSet(true, false)
                    val passFlag = AclStore.passFlag.get()
                    AclStore.passFlag.compareAndSet(true, false)
                    // The list checked depends on useBypass. When that list is empty and neither
                    // flag is set, the reply is just 0 on success or 127 on failure.
                    if ((if (AclStore.useBypass()) acl else bypassList).isEmpty() && !bypassFlag && !passFlag) { // 什么也没有
                        s?.outputStream?.run {
                            write(if (result) 0 else 127)
                        }
                    } else if (acl.isEmpty() && !passFlag) { // 没有放行的情况
                        if (bypassList.isNotEmpty() || bypassFlag) {
                            // Mode 0 sends up to 10 bypass addresses per request. Any other mode
                            // only replies 3 and updates every bypass entry, without sending
                            // addresses.
                            if (AclStore.mode == 0) {
                                // 每次最多发送 10 个 ip
                                val ipChunks =
                                    bypassList.take(10)
                                // The level is the count times 10 plus 2 for bypass, 5 for pass,
                                // or 0. For example, 3 addresses with useBypassHost gives 32. The
                                // maximum of 105 stays below 127, so a level never matches the
                                // failure code.
                                val r = (ipChunks.size * 10) +
                                        if (BaseVpnService.useBypassHost) { // 划分等级
                                            2
                                        } else if (BaseVpnService.usePassHost) {
                                            5
                                        } else {
                                            0
                                        }
                                s?.getOutputStream()?.run {
                                    write(if (result) r else 127)
                                }
                                // When protect failed, the header is 127 and every address is
                                // skipped.
                                for (ips in ipChunks) {
                                    if (!result) {
                                        continue
                                    }
                                    // Each address is written as raw bytes with no separator: 4
                                    // bytes for IPv4 and 16 for IPv6. After sending, the entry is
                                    // updated with state 0.
                                    val ip = InetAddress.getByName(ips.ip).address
                                    s?.getOutputStream()?.run {
                                        write(ip, 0, ip.size)
                                    }
                                    AclStore.update(ips, 0)
                                }

                                RemoveBypassSentLog(
                                    ipChunks
                                )
                                // The difference is clamped at zero, and zero means this batch
                                // emptied the bypass list.
                                when ((bypassList.size - ipChunks.size).let { if (it < 0) 0 else it }

                                ) {
                                    0 -> {
                                        RemoveAllBypassedIpsLog
                                    }

                                    else -> {}
                                }
                            } else {
                                s?.getOutputStream()?.run {
                                    write(if (result) 3 else 127)
                                }
                                for (ips in bypassList) {
                                    if (!result) {
                                        continue
                                    }
                                    AclStore.update(ips, 0)
                                }
                                RemoveBypassHostLog
                            }
                        }
                    } else {
                        // 每次最多发送 10 个 ip
                        val ipChunks = acl.take(10)
                        // This uses the same layout as the bypass reply, but the level offsets are
                        // 1 and 4. For example, 2 addresses with usePassHost gives 24.
                        val r = (ipChunks.size *
                                10) +
                                if (BaseVpnService.useBypassHost) {
                                    1
                                } else if (BaseVpnService.usePassHost) {
                                    4
                                } else {
                                    0
                                }

                        s?.getOutputStream()?.run {
                            write(if (result) r else 127)
                        }

                        // Each address sent is then updated with state 2.
                        for (ips in ipChunks) {
                            if (!result) {
                                continue
                            }
                            val bytes = InetAddress.getByName(ips.ip).address
                            s?.outputStream?.run {
                                write(bytes, 0, bytes.size)
                            }
                            // 发送后更新状态
                            AclStore.update(ips, 2)
                        }
                        AddBypassIpLog(
                            ipChunks
                        )
                        // Listeners receive the same level offset written in the header, and only
                        // after a successful protect. useBypassHost is checked first, so it wins
                        // when both flags are set.
                        when {
                            (BaseVpnService.useBypassHost && result) -> { // bypass
                                for (listener in AclStore.listeners) {
                                    val level = 1
                                    listener.onChanged(level)
                                }
                            }

                            (BaseVpnService.usePassHost && result) -> { // pass
                                for (listener in AclStore.listeners) {
                                    val level = 4
                                    listener.onChanged(level)
                                }
                            }

                            else -> {}
                        }
                    }
                } catch (ex: Exception) {
                } finally {
                    // The client is closed after every pass, including passes where an exception
                    // was swallowed above.
                    s?.run {
                        AndroidNetHelper.closeQuietly(this, "protect worker end!")
                    }
                }
            }
            // Exceptions raised while closing are swallowed by the outer catch.
            serverSocket.close()
            s?.close()
        } catch (ex: Exception) {
        }
    }

    /**
     * The message text is built only when invoke runs, so useBypassHost is read at that moment,
     * not when the object is created.
     */
    data class AddBypassIpLog(private val ipChunks: List<DomainName>) : () -> Any? {
        override fun invoke(): Any? =
            "add ${if (BaseVpnService.useBypassHost) "bypass" else "pass"} ip ${ipChunks.joinToString(" ") { it.asIp() }}  to acl"
    }

    data class RemoveBypassSentLog(private val ipChunks: List<DomainName>) : () -> Any? {
        override fun invoke(): Any? =
            "remove bypass sent ${ipChunks.joinToString(" ") { it.ip }}  to acl"
    }

    data object RemoveAllBypassedIpsLog : () -> Any? {
        override fun invoke(): Any? = "remove all bypassed ips"
    }

    data object RemoveBypassHostLog : () -> Any? {
        override fun invoke(): Any? = "remove all bypassed host"
    }

    data class StartAcceptLog(private val ls: LocalServerSocket) : () -> Any? {
        override fun invoke(): Any? =
            "start accept server=${ls} thread=${Thread.currentThread().id} end"
    }

    data class ServerAcceptFailLog(private val ex: Exception) : () -> Any? {
        override fun invoke(): Any? = "server accept fail with e=${ex.message}"
    }

    data class CurrentNetworkLog(
        private val network: Network,
        private val passed: Boolean,
        private val capabilities: NetworkCapabilities?
    ) : () -> Any? {
        override fun invoke(): Any? =
            "current network[${network}] ${if (passed) "passed" else "failed"} capabilities=${capabilities}"
    }

    data class AsciiCharLog(
        private val pop: Int?,
        private val size: Int?,
        private val invokeFd: Int?,
        private val result: Boolean
    ) : () -> Any? {
        override fun invoke(): Any? =
            "got ascii char: ${pop?.toChar()} size is ${size} invokeFd is ${invokeFd} success is ${result}"
    }
}
