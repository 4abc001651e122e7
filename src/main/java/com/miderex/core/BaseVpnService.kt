package com.miderex.core

import android.Manifest
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.DeadObjectException
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.text.TextUtils
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyHostConfig
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog
import app.dns.AclStore
import app.dns.DomainName
import app.dns.HostAliasTable
import app.dns.LocalHostIpTable
import app.dns.ChannelMonitor
import executable.Executables
import app.vpn.VpnServiceCallback
import app.vpn.VpnServiceInterface
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import local.LocalSocketConfig
import local.LocalSockets
import process.ProcessPool
import app.proxy.AclDispatcher
import server.DnsTester
import app.proxy.LocalPingServer
import app.proxy.ProtectWorker
import server.ProtectWorkerStart
import app.proxy.ProxyQosConfig
import app.proxy.ProxyQosConfigCopy
import app.proxy.QosGuard
import app.proxy.QosResolver
import app.proxy.TrafficMonitor
import app.proxy.Tun2SocksServer
import util.AndroidNetHelper
import dns.DnsTestTarget
import dns.HostIpStore
import java.util.Comparator
import java.util.HashMap
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import logging.AdHostEntryFormatter
import logging.HostEntryFormatter
import logging.HostNameFormatter
import logging.ProxyFormatter
import kotlin.jvm.internal.Ref

private class LogReleaseSemaphoreError(private val exception: Exception) : () -> Any? {
    override fun invoke(): Any {
        return "release semaphore error=" + exception.message
    }
}

private class ProxyModeListener(private val channel: Channel<Int>) : AclStore.Listener {
    override fun onValue(value: Int) {
        // trySend does not suspend, so the store's callback never blocks; a value the channel
        // cannot buffer is lost.
        channel.trySend(value)
    }
}

private class LogProxyHostMode(private val mode: Int) : () -> Any? {
    override fun invoke(): Any {
        return "proxy host mode=$mode"
    }
}

private class LogStopReason(private val reason: Int) : () -> Any? {
    override fun invoke(): Any {
        return "stopVpn: reason is $reason"
    }
}

private class LogDisconnect(private val scope: CoroutineScope) : () -> Any? {
    override fun invoke(): Any {
        return "disconnect $scope"
    }
}

private class LogWhiteList(private val list: List<String>?, private val mode: Int) : () -> Any? {
    override fun invoke(): Any {
        return "add white list=" + list?.joinToString(" ", transform = HostNameFormatter) + " mode=" + mode + " usePassHost=" + BaseVpnService.usePassHost + " useTransparent=" + BaseVpnService.useTransparent
    }
}

private class LogSetAdHost(private val map: HashMap<String, String>) : () -> Any? {
    override fun invoke(): Any {
        return "set ad(mixed) host=" + map.entries.joinToString(" ", transform = AdHostEntryFormatter) + " to " + map.hashCode()
    }
}

private class LogReturnHostCount(private val list: List<Triple<Proxy, ProxyQos, HashMap<String, String>?>>) : () -> Any? {
    override fun invoke(): Any {
        // Only the first triple's host map is shown; with an empty list both parts print as null.
        return "get return (" + list.getOrNull(0)?.third?.entries?.size + ")host=" + list.getOrNull(0)?.third?.entries?.joinToString(" ", transform = HostEntryFormatter)
    }
}

private class LogNewAdsServer(private val list: List<Proxy>?) : () -> Any? {
    override fun invoke(): Any {
        return list?.joinToString(" ", transform = ProxyFormatter) + "->" + if (BaseVpnService.useNewAdsServer) {
            "useNewAdsServer"
        } else {
            "notUseNewAdsServer"
        }
    }
}

private class ProxyCountComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // larger host maps sort first
        return compareValues(((b as Triple<*, *, *>).third as HashMap<*, *>?)?.size ?: 0, ((a as Triple<*, *, *>).third as HashMap<*, *>?)?.size ?: 0)
    }
}

/**
 * Base VPN service that runs the local proxy servers behind a TUN device. Start, stop and app-list
 * changes are queued onto one action thread and run one at a time. Results reach clients through a
 * RemoteCallbackList, always broadcast from the single-thread dispatcher `single`.
 */
abstract class BaseVpnService : VpnService() {

    internal var processPool: ProcessPool? = null
    internal var tun2socksServer: Tun2SocksServer? = null
    internal var dnsServer: QosResolver? = null
    internal var protectWorker: ProtectWorker? = null
    internal var tcpServer: ProxyQosConfigCopy? = null
    internal var aclTcpServer: ProxyQosConfig? = null
    internal var trafficMonitor: TrafficMonitor? = null
    internal var dnsGuard: QosGuard? = null
    internal var aclDispatcher: AclDispatcher? = null

    private var currentProxy: Proxy? = null
    private var aclDispatcherProxy: Proxy? = null

    /**
     * Holds one of the RUNNING_STATE_* values. Only onRunningStateUpdate writes it, and it does so
     * on `single`, so readers on other threads can see an older value.
     */
    internal var state = 0

    var realTimeTrafficLog: RealTimeTrafficLog? = null
    /**
     * Holds the moment the connection started, not a duration. requestTime subtracts it from now,
     * so it is reset when a connection comes up.
     */
    private val vpnConsumedTime = AtomicLong(System.currentTimeMillis())
    var enableNotification = true
    /**
     * Returns -1 when no proxy has been chosen yet.
     */
    val proxyGroupId: Int get() = this.currentProxy?.groupId ?: -1
    var tunfd: ParcelFileDescriptor? = null
    var canShowAds = false

    // Reading the flag clears it
    var needUpdateNotification = false
        get() {
            // Reading and clearing are two separate steps with no lock. Two threads reading at the
            // same moment can both see true.
            val needUpdate = field
            field = false
            return needUpdate
        }

    /**
     * One permit, so at most one queued action runs its body at a time, even when an action
     * suspends.
     */
    private val coroutineActionThreadLock = Semaphore(1)

    // Runs the actions one after another on the action thread
    private fun atomicActionThreadAction(action: suspend () -> Unit) {
        // Every action shares one single-thread dispatcher and the semaphore. A change of apps
        // cannot interleave with a connect or stop.
        GlobalScope.launch(this.actionDispatchers) {
            coroutineActionThreadLock.acquire()
            try {
                action()
            } finally {
                // Released even when action throws, so later actions, stopVpn among them, do not
                // wait on acquire forever.
                safeRelease(coroutineActionThreadLock)
            }
        }
    }

    // Callbacks
    private var mBinder: Binder = VpnServiceBinder()
    private var callbacks = RemoteCallbackList<VpnServiceCallback>()
    var initialNotificationContent = "App is starting..."
    var disappearNotificationContent = "Notification would dismiss in 5s"
    var hasShownAllTimeNotification = true
    private val notProxyAppsList = ConcurrentSkipListSet<String>()
    private val proxyAppsList = ConcurrentSkipListSet<String>()

    val isPremiumServer: Boolean
        get() = this.currentProxy?.premium ?: false

    val qosDispatcher: ExecutorCoroutineDispatcher
    internal var mConfigureIntent: PendingIntent? = null

    internal var onShot = true

    /**
     * Replaces the split-tunnel app lists. When connected and needRestart is true, it rebuilds the
     * TUN fd and a new Tun2SocksServer so the lists take effect. With a null list, both lists end
     * up empty.
     */
    internal fun changeVpnApps(
        aList: List<String>?, canProxy: Boolean,
        needRestart: Boolean = true
    ) {
        this.atomicActionThreadAction {
            this.notProxyAppsList.clear()
            this.proxyAppsList.clear()

            if (canProxy) {
                if (aList != null) {
                    this.proxyAppsList.addAll(aList)
                }
            } else {
                if (aList != null) {
                    this.notProxyAppsList.addAll(aList)
                }
            }
            // When not connected, only the lists are stored. The next establishVpn picks them up.
            if (this.getState() != RUNNING_STATE_CONNECTED || !needRestart) {
                return@atomicActionThreadAction
            }
            var fd: ParcelFileDescriptor? = null
            val descriptorRef = Ref.ObjectRef<ParcelFileDescriptor?>()
            // NonCancellable keeps the new fd from being lost if the action's coroutine is
            // cancelled while establish is retrying.
            withContext(this.bgDispatchers + NonCancellable) {
                // Closes the old fd and stops tun2socks and its process before establishing.
                ChangeAppsEstablish(this@BaseVpnService, descriptorRef, this)
            }
            fd = descriptorRef.element
            // The old server reference is dropped before the null check. The block further down
            // then always builds a fresh server on the new fd.
            this.tun2socksServer = null
            this.needUpdateNotification = true
            if (fd == null) {
                this.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_FD)
                return@atomicActionThreadAction
            }
            // A stop can have cleared the pool, so one is created again. Its callback stops the
            // VPN when the pool reports a failure.
            if (this.processPool == null) {
                this.processPool =
                    ProcessPool {
                        this.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_GUARD)
                    }
            }
            // This is always true here, because the field was set to null just above.
            if (this.tun2socksServer == null) {
                val server = Tun2SocksServer(
                    this,
                    this.processPool!!,
                    fd!!
                ) { this.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_TUN2SOCKS) }
                server.start()
                this.tun2socksServer = server
            }
        }
    }

    /**
     * Writes the smooth-casting flag on the action thread so it doesn't change while establishVpn
     * reads it. When connected and reconnect is set, the TUN and tun2socks are rebuilt so it
     * applies at once; otherwise it applies from the next establish.
     */
    internal fun changeVpnSettings(allowSmoothCasting: Boolean, reconnect: Boolean) {
        atomicActionThreadAction {
            ChangeVpnSettingsCoroutine(allowSmoothCasting, this, reconnect).run()
        }
    }

    /**
     * Builds and establishes the TUN interface on Dispatchers.IO. If the builder setup fails or
     * VPN permission has not been granted, it returns the current tunfd unchanged, which can be
     * null or an older fd, and does not establish.
     */
    internal fun establishVpn(): Deferred<ParcelFileDescriptor?> {
        return GlobalScope.async(Dispatchers.IO) {
            // prepare returns null only when this app already holds VPN consent.
            val vpnPrepared = VpnService.prepare(this@BaseVpnService) == null
            val builder = Builder()
            var isSucceed = false
            try {

                // An allow list is used only if extra proxy apps were given. Otherwise it is empty
                // and the block list path below is taken. If getWhiteListApps returns null, the
                // result is null even when proxyAppsList has entries.
                val proxyAppsList =
                    if (!this@BaseVpnService.proxyAppsList.isNullOrEmpty()) {
                        this@BaseVpnService.getWhiteListApps()
                            ?.plus(this@BaseVpnService.proxyAppsList)
                            ?.distinct()
                    } else {
                        listOf()
                    }
                val notProxyAppsList = this@BaseVpnService.getBlackListApps()
                    ?.plus(this@BaseVpnService.notProxyAppsList)
                    ?.distinct()
                // setConfigureIntent fails on a null intent. The exception is caught below, and
                // the call then returns tunfd without establishing.
                builder.setSession(this@BaseVpnService.getSECSSION()).setMtu(1500)
                    .addDnsServer(LocalSockets.config.dnsAddress)
                    .setConfigureIntent(this@BaseVpnService.mConfigureIntent!!)
                // The TUN address is a single /32 host. Routes decide which traffic enters the
                // tunnel.
                builder.addAddress(LocalSockets.config.tunAddress, 32)
                if (smoothCasting) {
                    builder.allowBypass()
                }

                // Without bypassLocal, the default route sends all IPv4 traffic into the tunnel.
                if (!bypassLocal) {
                    builder.addRoute("0.0.0.0", 0)
                } else {
                    // Routes over the public address space, leaving the local ranges out
                    run {
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("10000000")
                                    + ".0.0.0", 3
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("10110000")
                                    + ".0.0.0", 4
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("10100000")
                                    + ".0.0.0", 5
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("10101000")
                                    + ".0.0.0", 6
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("10101110")
                                    + ".0.0.0", 7
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("10101101")
                                    + ".0.0.0", 8
                        )
                        builder.addRoute(
                            "172." + AndroidNetHelper.binaryToDecimal("10000000")
                                    + ".0.0", 9
                        )
                        builder.addRoute(
                            "172." + AndroidNetHelper.binaryToDecimal("01000000")
                                    + ".0.0", 10
                        )
                        builder.addRoute(
                            "172." + AndroidNetHelper.binaryToDecimal("00100000")
                                    + ".0.0", 11
                        )
                        builder.addRoute(
                            "172." + AndroidNetHelper.binaryToDecimal("00000000")
                                    + ".0.0", 12
                        )
                    }
                    run {
                        // The TUN address is routed explicitly, because the blocks here can leave
                        // its range uncovered.
                        builder.addRoute(LocalSockets.config.tunAddress, 32)
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("00100000")
                                    + ".0.0.0", 3
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("00010000")
                                    + ".0.0.0", 4
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("00000000")
                                    + ".0.0.0", 5
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("00001100")
                                    + ".0.0.0", 6
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("00001000")
                                    + ".0.0.0", 7
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("00001011")
                                    + ".0.0.0", 8
                        )
                    }
                    run {
                        // The DNS address is routed explicitly so that DNS queries still reach the
                        // tunnel when local ranges are bypassed.
                        builder.addRoute(LocalSockets.config.dnsAddress, 32)
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("01000000")
                                    + ".0.0.0", 3
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("01100000")
                                    + ".0.0.0", 4
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("01110000")
                                    + ".0.0.0", 5
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("01111000")
                                    + ".0.0.0", 6
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("01111100")
                                    + ".0.0.0", 7
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("01111110")
                                    + ".0.0.0", 8
                        )
                    }
                    run {
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("11100000")
                                    + ".0.0.0", 3
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("11010000")
                                    + ".0.0.0", 4
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("11001000")
                                    + ".0.0.0", 5
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("11000100")
                                    + ".0.0.0", 6
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("11000010")
                                    + ".0.0.0", 7
                        )
                        builder.addRoute(
                            AndroidNetHelper.binaryToDecimal("11000001")
                                    + ".0.0.0", 8
                        )
                        builder.addRoute(
                            "192." + AndroidNetHelper.binaryToDecimal("00000000")
                                    + ".0.0", 9
                        )
                        builder.addRoute(
                            "192." + AndroidNetHelper.binaryToDecimal("11000000")
                                    + ".0.0", 10
                        )
                        builder.addRoute(
                            "192." + AndroidNetHelper.binaryToDecimal("10000000")
                                    + ".0.0", 11
                        )
                        builder.addRoute(
                            "192." + AndroidNetHelper.binaryToDecimal("10110000")
                                    + ".0.0", 12
                        )
                        builder.addRoute(
                            "192." + AndroidNetHelper.binaryToDecimal("10100000")
                                    + ".0.0", 13
                        )
                    }
                }
                // Per-app rules need API 21. On older devices every app goes through the tunnel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (proxyAppsList != null && proxyAppsList.isNotEmpty()) {
                        (proxyAppsList + this@BaseVpnService.packageName)
                            .filterNotNull()
                            .forEach {
                                try {
                                    // Packages that are not installed throw an error. They are
                                    // skipped one by one so the rest still apply.
                                    builder.addAllowedApplication(it)
                                } catch (e: Exception) {
                                }
                            }
                    }
                }

                // The platform does not allow allowed and disallowed apps on the same builder. The
                // block list is used only when there is no allow list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    (proxyAppsList == null || proxyAppsList.isEmpty())
                ) {
                    notProxyAppsList?.filterNotNull()?.forEach {
                        try {
                            builder.addDisallowedApplication(it)
                        } catch (e: Exception) {
                        }
                    }
                }
                isSucceed = true
            } catch (e: Exception) {
                isSucceed = false
            }
            if (!isSucceed || !vpnPrepared) {
                return@async tunfd
            }
            var i = 0
            // This makes up to four attempts, one second apart. If all of them throw, tunfd keeps
            // its previous value. A null result from establish (no consent) ends the loop with
            // tunfd set to null.
            while (i <= 3) {
                try {
                    tunfd = builder.establish()
                    break
                } catch (e: Exception) {
                    delay(1000)
                    i++
                }
            }
            return@async tunfd
        }
    }

    /**
     * Sends SIGKILL to processes whose executable file name is in names, using
     * /proc/<pid>/cmdline. It returns false if any kill failed. Processes that are gone or
     * unreadable are skipped without counting as failures.
     */
    internal fun killAllOldProcess(names: Set<String> = Executables.names): Boolean {
        var allKilled = true
        File("/proc").listFiles { _, name -> TextUtils.isDigitsOnly(name) }?.forEach {
            val cmdline: String
            try {
                cmdline = File(it, "cmdline").bufferedReader().readText()
            } catch (e: IOException) {
                return@forEach
            }
            // cmdline is NUL-separated, and only argv[0] is used for the name. For example,
            // "/data/x/bin/foo\0-c\0..." gives "foo".
            val cmd = File(cmdline.split('\u0000', limit = 2).first())
            if (cmd.name in names) {
                // Matches whose name contains this package name are left running.
                if (!cmd.name.contains(this.packageName)) {
                    try {
                        Os.kill(Integer.parseInt(it.name), OsConstants.SIGKILL)
                    } catch (e: ErrnoException) {
                        allKilled = false
                    }
                }
            }
        }
        return allKilled
    }

    // Callbacks
    private fun logHost(host: String) {
        GlobalScope.launch(this.single) {
            this@BaseVpnService.broadcast {
                it.host(host)
            }
        }
    }

    private fun onConnectionFinished(
        traffic: Traffic?,
        proxy: Proxy?,
        time: Long,
        reason: Int
    ) {
        GlobalScope.launch(this.single) {
            this@BaseVpnService.broadcast {
                it.onConnectionClosed(
                    traffic, proxy,
                    reason, time
                )
            }
        }
    }

    private fun updateTraffic(traffic: Traffic?, proxy: Proxy?, time: Long) {
        GlobalScope.launch(this.single) { this@BaseVpnService.broadcast { it.onTrafficUpdate(traffic, proxy, time) } }
    }

    private fun updateTrafficLog(traffic: Traffic?, time: Long, type: Int) {
        GlobalScope.launch(this.single) {
            this@BaseVpnService.broadcast {
                it.onRealtimeTrafficUpdate(traffic, this@BaseVpnService.realTimeTrafficLog, time, type)
            }
        }
    }

    /**
     * Kills background processes of installed non-system packages that declare a service protected
     * by BIND_VPN_SERVICE, leaving out this app. It then briefly establishes a throwaway VPN so
     * that any other active VPN is revoked. The state always ends at STOPPED.
     */
    internal fun replaceOtherVpn() {
        GlobalScope.launch(bgDispatchers) {
            var startTime = 0L
            try {
                startTime = System.currentTimeMillis()
                val installPkgs =
                    packageManager.getInstalledApplications(0)
                val vpns: MutableList<String> = mutableListOf()
                // getPackageInfo can throw for a package that was removed mid-scan. The outer
                // catch then drops the rest of the scan, and the kills as well.
                start@ for (each in installPkgs) {
                    // System package
                    if ((each.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                        continue@start
                    }
                    val info = packageManager.getPackageInfo(each.packageName, PackageManager.GET_SERVICES)
                    val serviceInSys = info?.services?.any {
                        it?.permission?.contains(Manifest.permission.BIND_VPN_SERVICE) == true
                    } ?: false
                    if (serviceInSys) {
                        vpns += each.packageName
                    }
                }
                val mgr = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val packagesName =
                    vpns.filter {
                        it != packageName
                    }
                packagesName.forEach {
                    mgr.killBackgroundProcesses(it)
                }
            } catch (e: Exception) {
            }
            val replaceVpnBuilder = Builder()
            try {
                replaceVpnBuilder.setSession("replace").setMtu(1500).allowBypass()
                    .setConfigureIntent(mConfigureIntent!!)
                    .addAddress(LocalSockets.config.tunAddress, 32)
                    .addRoute("0.0.0.0", 0)
            } catch (e: Exception) {
            }
            try {
                startTime = System.currentTimeMillis()
                // establish can return null without throwing when consent is missing. That case is
                // still reported as REPLACE_SUCCESS.
                val fd = replaceVpnBuilder.establish()
                withContext(Dispatchers.IO) {
                    // The placeholder fd is held for about one second before it is closed, so the
                    // takeover has time to happen.
                    delay(1000)
                    fd?.close()
                }
                onRunningStateUpdate(BaseVpnService.RUNNING_STATE_REPLACE_SUCCESS)
            } catch (e: Exception) {
                onRunningStateUpdate(BaseVpnService.RUNNING_STATE_REPLACE_FAIL)
            }
            onRunningStateUpdate(BaseVpnService.RUNNING_STATE_STOPPED)
            GlobalScope.launch(Dispatchers.Main) {
                this@BaseVpnService.showKeepAliveNotification(
                    this@BaseVpnService.mConfigureIntent,
                    this@BaseVpnService.disappearNotificationContent
                )
            }
        }
    }

    private val single: ExecutorCoroutineDispatcher
    val bgDispatchers: ExecutorCoroutineDispatcher
    private val actionDispatchers: ExecutorCoroutineDispatcher
    private var deadCallbacks: ArrayList<VpnServiceCallback> = arrayListOf()

    /**
     * Four separate single-thread executors. Their threads are never shut down in the code shown.
     */
    init {
        this.qosDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        this.single = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        this.bgDispatchers = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        this.actionDispatchers = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    }

    open fun showNeed2FixVPN(
        avgDnsTime: Float,
        avgPingTime: Float,
        invalidIpCount: Float,
        asyncSupport: Boolean
    ): Boolean {
        return false
    }

    /**
     * Unregisters callbacks whose binder died during a broadcast. An exception on one callback
     * only drops that entry, so the loop always empties the list.
     */
    private fun safeRemoteCallbacks() {
        var callback = deadCallbacks.firstOrNull()
        while (callback != null) {
            try {
                this.callbacks.unregister(callback)
            } catch (e: Exception) {
                deadCallbacks.remove(callback)
                callback = deadCallbacks.firstOrNull()
                continue
            }
            deadCallbacks.remove(callback)
            callback = deadCallbacks.firstOrNull()
        }
    }

    // safe release if fail return false
    private fun safeRelease(semaphore: Semaphore?): Boolean {
        var released = false
        try {
            if ((semaphore?.availablePermits ?: -1) == 0) {
                semaphore?.release()
                released = true
            }
        } catch (e: Exception) {
        }
        return released
    }

    /**
     * Sends action to every registered callback. A callback that throws does not stop the others.
     * Dead binders are collected and unregistered before finishBroadcast. It must run on `single`
     * so that broadcasts never overlap.
     */
    private inline fun broadcast(action: (VpnServiceCallback) -> Unit) {
        var count = 0
        try {
            // If beginBroadcast throws, count stays 0 and nothing is sent. finishBroadcast is
            // still attempted.
            count = this.callbacks.beginBroadcast()
        } catch (e: Exception) {
        }
        for (i in 0 until count) {
            this.callbacks.getBroadcastItem(i)?.let {
                try {
                    action(it)
                } catch (e: DeadObjectException) {
                    deadCallbacks.add(it)
                } catch (e: Exception) {
                }
            }
        }
        safeRemoteCallbacks()
        try {
            this.callbacks.finishBroadcast()
        } catch (e: Exception) {
        }
    }

    fun logCount(
        source: String,
    ) {
        GlobalScope.launch(single) {
            this@BaseVpnService.broadcast {
                it.logCount(source)
            }
        }
    }

    fun getState(): Int {
        return this.state
    }

    fun setState(state: Int) {
        this.state = state
    }

    /**
     * Sets the three companion flags that control which binder rule calls are accepted. An unknown
     * mode leaves the flags unchanged.
     */
    internal fun setHostProxyMode(mode: Int) {
        when (mode) {
            PROXY_HOST_MODE_BLACK_LIST -> {
                useBypassHost = true
                usePassHost = false
                useTransparent = false
            }

            PROXY_HOST_MODE_WHITE_LIST -> {
                useBypassHost = false
                usePassHost = true
                useTransparent = false
            }

            // Transparent mode also turns on usePassHost, so the pass-host rule calls are accepted
            // in this mode too.
            PROXY_HOST_MODE_TRANSPARENT -> {
                useBypassHost = false
                usePassHost = true
                useTransparent = true
            }
        }
    }

    /**
     * Connects using proxies[0] as the main proxy. A null list throws inside the action.
     */
    internal fun handleConnection(proxies: List<Proxy>?) {
        this.atomicActionThreadAction {
            onRunningStateUpdate(RUNNING_STATE_CONNECTING)
            GlobalScope.launch(Dispatchers.Main) {
                this@BaseVpnService.showConnectingNotificationSuspend()
            }
            // Summary of the proxy chain: count, ",0", then every proxy
            var proxyChain = "" + proxies!!.size
            val countLength = proxyChain.length
            for (proxy in proxies) {
                proxyChain = "$proxyChain,$proxy"
            }
            proxyChain = proxyChain.substring(0, countLength) + ",0" + proxyChain.substring(countLength)
            this@BaseVpnService.currentProxy = proxies[0]
            this@BaseVpnService.aclDispatcherProxy =
                if (useAclDispatch) proxies.getOrNull(1) ?: this@BaseVpnService.currentProxy else null
            // This awaits on the action thread. The TUN fd must exist before the local servers
            // start, because Tun2SocksServer reads tunfd.
            val establishVpnResult = establishVpn()
            val fd = establishVpnResult.await()
            if (fd == null) {
                onRunningStateUpdate(RUNNING_STATE_CONNECT_FAIL)
                return@atomicActionThreadAction
            }
            try {
                withContext(Dispatchers.IO) {
                    // Stale helper processes from an earlier run are killed first, so they don't
                    // hold the local ports or pool slots.
                    this@BaseVpnService.killAllOldProcess()
                }
                this@BaseVpnService.startLocalServersIfPossible(proxies)
                // The connection time is reset only after the servers are up, so requestTime
                // measures from the moment the connection came up.
                this@BaseVpnService.vpnConsumedTime.getAndSet(System.currentTimeMillis())
                GlobalScope.launch(Dispatchers.Main) {
                    this@BaseVpnService.showNotification(this@BaseVpnService.mConfigureIntent)
                }
                onRunningStateUpdate(RUNNING_STATE_CONNECTED)
            } catch (e: Exception) {
                onRunningStateUpdate(RUNNING_STATE_CONNECT_FAIL)
                stopVpn(STOP_REASON_ESTABLISH_ERROR)
            }
        }
    }

    /**
     * Starts each local component only if it is missing. After stopVpn nulls them, all of them are
     * rebuilt. The DNS resolver already running only gets its proxy replaced.
     */
    private fun startLocalServersIfPossible(proxies: List<Proxy>) {
        // Local socket config
        LocalSockets.localSocket = InetSocketAddress("127.0.0.1", Random.nextInt(700) + 1300)
        LocalSockets.domainSocket = InetSocketAddress("127.0.0.1", Random.nextInt(700) + 5300)
        LocalSockets.usaSocket = InetSocketAddress("127.0.0.1", Random.nextInt(700) + 1893)
        // LocalSockets.config is replaced here after establishVpn has already read tunAddress and
        // dnsAddress from it. The TUN uses the config from before this call.
        LocalSockets.config = LocalSocketConfig(
            LocalSockets.localSocket.hostString,
            LocalSockets.localSocket.port, LocalSockets.domainSocket.hostString,
            LocalSockets.domainSocket.port,
            "172.19.0.2", "172.19.0.1",
            "10.20.211.1", LocalSockets.usaSocket.hostString,
            LocalSockets.usaSocket.port
        )
        this.processPool ?: let {
            this.processPool =
                    ProcessPool {
                        this.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_GUARD)
                    }
        }
        if (useAclDispatch) {
            if (this.aclDispatcher == null) {
                this.aclDispatcher =
                        AclDispatcher(
                            this,
                            this,
                            this.processPool
                        ).also { it.start() }
            }
        }

        this.trafficMonitor ?: let {
            this.trafficMonitor =
                    TrafficMonitor(
                        this,
                        this
                    ).also { it.start() }
        }

        this.protectWorker ?: let {
            this.protectWorker =
                    ProtectWorker(
                        this,
                        this
                    ).also { it.start() }
        }

        val dnsServer = this.dnsServer
        if (dnsServer == null) {
            this.dnsServer =
                    QosResolver(
                        this, this,
                        proxies[0],
                        this::getHost, this::insertHost, this::logHost
                    ).also { it.start() }
        } else {
            dnsServer.updateProxy(proxies[0])
        }

        this.tcpServer ?: let {
            this.tcpServer =
                    ProxyQosConfigCopy(
                        this, this.processPool!!,
                        proxies[0]
                    ).also { it.start() }
        }

        if (useAclDispatch) {
            this.aclTcpServer ?: let {
                this.aclTcpServer =
                        ProxyQosConfig(
                            this, this.processPool!!,
                            this.aclDispatcherProxy!!
                        ).also { it.start() }
            }
        }

        this.tun2socksServer ?: let {
            this.tun2socksServer =
                    Tun2SocksServer(
                        this,
                        this.processPool!!,
                        this.tunfd!!
                    ) { this@BaseVpnService.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_TUN2SOCKS) }
                        .also { it.start() }
        }
        this.dnsGuard ?: let {
            // The quality guard only runs for package names with one of these digest prefixes
            if (AndroidNetHelper.digest(packageName).take(11).equals("3db5097136d", true)
                || AndroidNetHelper.digest(packageName).take(11).equals("b952df3e90f", true)
                || AndroidNetHelper.digest(packageName).take(11).equals("bbc454b31d5", true)
            ) {
                val guard = QosGuard(this, proxies[0])
                guard.start { avgDnsTime, avgPingTime, invalidIpCount, asyncSupport ->
                    updateProxyQuality(
                        avgDnsTime,
                        avgPingTime,
                        invalidIpCount,
                        asyncSupport
                    )
                }
                this.dnsGuard = guard
            }
        }
    }

    private fun updateProxyQuality(
        avgDnsTime: Float,
        avgPingTime: Float,
        invalidIpCount: Float,
        asyncSupport: Boolean
    ) {
        this.showNeed2FixVPN(
            avgDnsTime, avgPingTime,
            invalidIpCount, asyncSupport
        )
    }

    /**
     * Tests DNS and ping for each proxy in parallel on qosDispatcher. It fills the ad-host address
     * table from US proxies and reports every non-ads proxy's ProxyQos through onQosGet. Ads
     * servers are included only when useNewAdsServer is set.
     */
    private fun startQosTest(server: String?, proxies: List<Proxy>?) {
        var proxyQosList: List<ProxyQos> = emptyList()
        GlobalScope.launch(this.qosDispatcher) {
            val preloadDomains = this@BaseVpnService.getPreloadAdsDomain()
            if (preloadDomains.isNotEmpty()) {
                HostAliasTable.adsHosts.clear()
                HostAliasTable.adsHosts.addAll(preloadDomains)
            }
            val dnsProtectPath = LocalSockets.getDnsProtectFile(this@BaseVpnService)
            val initDnsQos = ChannelMonitor(this@BaseVpnService.qosDispatcher)
            val dnsProtectWorker =
                ProtectWorkerStart(this@BaseVpnService, dnsProtectPath)
            dnsProtectWorker.start()
            val dnsQosResult = proxies
                ?.filter { useNewAdsServer || !it.adsServer }
                ?.map { proxy ->
                    async {
                        val dnsQos = this@BaseVpnService.testDnsQos(
                            proxy,
                            initDnsQos,
                            Dispatchers.IO,
                            dnsProtectPath
                        )
                        val ping = this@BaseVpnService.testPing(proxy)
                        Triple(proxy, ProxyQos(proxy, ping, dnsQos.first), dnsQos.second)
                    }
                }
                ?.awaitAll() ?: emptyList()
            // The shared ChannelMonitor and protect worker are stopped only after every async test has
            // finished, because all the tests use them.
            initDnsQos.stop(this@BaseVpnService.qosDispatcher).join()
            dnsProtectWorker.stop(this@BaseVpnService.qosDispatcher).join()
            Random.nextInt(3)

            // Ad host addresses resolved through US servers, first answer wins
            val hostAddressMap = hashMapOf<String, String>()
            // Results are sorted by groupId, so the lowest group's answer wins when two US proxies
            // resolve the same host.
            val proxyList = dnsQosResult.sortedBy { it.first.groupId }
            proxyList.filter { it.second.countryCode?.lowercase() == "us" }.forEach { result ->
                result.third?.entries?.forEach { entry ->
                    if (hostAddressMap[entry.key] == null) {
                        hostAddressMap[entry.key] = entry.value
                    }
                }
            }
            // The table is written only when every ad host got an address and the table is not
            // already complete. A partial set of results is dropped.
            if (hostAddressMap.size == HostAliasTable.adsHosts.size &&
                HostAliasTable.adsHostIps.size != HostAliasTable.adsHosts.size
            ) {
                hostAddressMap.keys.forEach { host ->
                    val ip = hostAddressMap[host] ?: return@forEach
                    val ips = listOf(ip)
                    if (HostAliasTable.adsHostIps[host] == null) {
                        HostAliasTable.adsHostIps[host] = ConcurrentSkipListSet()
                    }
                    HostAliasTable.adsHostIps[host]?.addAll(ips)
                }
            }
            proxyQosList = dnsQosResult.filter { !it.first.adsServer }.map { it.second }
            this@BaseVpnService.onQosGet(
                server ?: "",
                proxyQosList
            )
        }
    }

    internal suspend fun testDnsQos(
        proxy: Proxy?,
        qos: ChannelMonitor?,
        dispatcher: CoroutineDispatcher?,
        protectPath: File?
    ): Pair<List<Float>, HashMap<String, String>?> {
        // When there is no proxy, a fixed placeholder result with no host map is returned.
        if (proxy == null) {
            return Pair(
                listOf(1f, 1f, 1f, -1f, 2f), null
            )
        }
        val analyser =
            DnsTester(this, proxy, qos!!, dispatcher!!, protectPath!!)
        return analyser.test()
    }

    open fun onQosGet(key: String, qos: List<ProxyQos>) {
        GlobalScope.launch(this.single) {
            // Writing the state back to itself changes nothing. The broadcast is what delivers the
            // result.
            this@BaseVpnService.setState(this@BaseVpnService.getState())
            this@BaseVpnService.broadcast { it.onQosResult(key, qos) }
        }
    }

    internal suspend fun testPing(proxy: Proxy?): Int {
        if (proxy == null) {
            return -1
        }
        return LocalPingServer(this, proxy).ping()
    }

    fun updateRealtimeTrafficLog(type: Int) {
        val trafficResult = requestTraffic()
        this.updateTrafficLog(trafficResult?.first, this.requestTime(), type)
    }

    fun requestOtherPageUpdate(traffic: Traffic?) {
        this.updateTraffic(traffic, this.currentProxy, this.requestTime())
    }

    // Public API
    inner class VpnServiceBinder : VpnServiceInterface.Stub() {
        private val service: BaseVpnService get() = this@BaseVpnService

        /**
         * Binder methods run on binder threads. Most of them forward work to Main or the action
         * thread instead of working in place.
         */
        override fun setSplitTunnel(
            proxyApps: MutableList<String>?,
            bypassApps: MutableList<String>?,
            restart: Boolean
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                this@BaseVpnService.changeProxyAppsSuspend(proxyApps, bypassApps, restart)
            }
        }

        override fun stopVpn(type: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                stopVpn(this, type)
            }
        }

        override fun getServerName(): String = LocalSockets.config.localHost

        override fun addBypassRoute(proxyHostMode: Int, hosts: MutableList<String>?): Boolean {
            // This blocks the calling binder thread until Main has applied the rules.
            return runBlocking(Dispatchers.Main) {
                switchHostModeCoroutine(proxyHostMode, hosts)
            }
        }

        override fun isPaused(): Boolean {
            if (!usePassHost) {
                return false
            }
            DomainName.getInstance().rules.clear()
            AclStore.updateMode(1)
            AclStore.commit(true)
            return true
        }

        /**
         * Returns the connection start time in milliseconds, not a byte count.
         */
        override fun getTrafficBytes() = this@BaseVpnService.vpnConsumedTime.get()

        /**
         * Returns the local DNS port, which changes on every connect.
         */
        override fun getProtocol() = LocalSockets.config.dnsPort

        override fun getState2() = LocalSockets.config.localPort

        override fun setDnsServers(list: MutableList<String>?): Boolean {
            return addPassHostRules(list)
        }

        override fun isRunning(): Boolean {
            // True only on the first call after onShot is set. Later calls return false.
            val shot = this@BaseVpnService.onShot
            this@BaseVpnService.onShot = false
            return shot
        }

        override fun addRoutes(list: MutableList<String>?): Boolean {
            if (!useBypassHost) {
                return false
            }
            list?.forEach { host ->
                DomainName.getInstance().add(host, 1)
            }
            return true
        }

        fun clearHostRules(bypass: Boolean) {
            GlobalScope.launch(Dispatchers.Main) {
                // Calls this binder's own isEnabled or isPaused methods, which clear rules. It
                // does not query anything.
                if (bypass) isEnabled() else isPaused()
            }
        }

        override fun setProxyGroup(s: String?, proxies: MutableList<Proxy>?) =
            this@BaseVpnService.startQosTest(s, proxies)

        override fun isEnabled(): Boolean {
            if (!useBypassHost) {
                return false
            }
            DomainName.getInstance().rules.clear()
            AclStore.entries.filter { it.state == 2 }.forEach { it.state = 3 }
            AclStore.entries.filter { it.state == 1 }.forEach { it.state = 0 }
            AclStore.updateMode(0)
            AclStore.commit(true)
            return true
        }

        override fun isProxyAllowed(domainString: String?): Boolean {
            if (!useBypassHost) {
                return false
            }
            if (domainString != null) {
                DomainName.getInstance().add(domainString, 1)
            }
            return true
        }

        override fun replaceOtherVpn() {
            GlobalScope.launch(Dispatchers.Main) {
                replaceOtherVpnCoroutine()
            }
        }

        override fun isConnected(): Boolean = this@BaseVpnService.getState() == RUNNING_STATE_CONNECTED

        override fun setAutoReconnect(enableNotification: Boolean) {
            GlobalScope.launch(Dispatchers.Main) {
                this@BaseVpnService.changeVpnNotificationSuspend(enableNotification, this@VpnServiceBinder)
            }
        }

        override fun setFlags(enable: Boolean, smoothCastingChanged: Boolean) {
            GlobalScope.launch(Dispatchers.Main) {
                setSmoothCasting(enable, smoothCastingChanged)
            }
        }

        override fun addAllowedApps(allowedList: MutableList<String>?): Boolean {
            if (!usePassHost) {
                return false
            }
            allowedList?.forEach { host ->
                DomainName.getInstance().add(host, 2)
                AclStore.entries.filter { it.state == 2 && it.host.contains(host) }
                    .forEach { it.state = 3 }
                AclStore.entries.filter { it.state == 1 && it.host.contains(host) }
                    .forEach { it.state = 0 }
            }
            AclStore.updateMode(0)
            AclStore.commit(true)
            return true
        }

        override fun setSessionRules(
            s: String?,
            addresses: MutableList<String>?
        ) {
            // Addresses are merged into the existing set for host s and never replace it. Empty
            // input is ignored.
            if (s != null && addresses != null && addresses.isNotEmpty()) {
                val table = LocalHostIpTable.getInstance()
                if (table.hostIps[s] == null) {
                    table.hostIps[s] = ConcurrentSkipListSet()
                }
                table.hostIps[s]?.addAll(addresses)
            }
        }

        private fun addPassHostRules(
            list: List<String>?,
            ruleType: Int = 1
        ): Boolean {
            if (!usePassHost) {
                return false
            }
            list?.forEach { rule ->
                DomainName.getInstance().remove(rule, 2)
                // Every stored entry that matches the rule is removed, along with the domain rule
                // of type 2.
                AclStore.findEntries(rule).forEach { entry ->
                    AclStore.removeEntry(entry)
                }
            }
            AclStore.commit(true, ruleType)
            return true
        }

        override fun removeAllowedApps(allowedList: MutableList<String>?): Boolean {
            return addBypassHostRules(allowedList)
        }

        override fun startVpn(
            log: RealTimeTrafficLog?,
            proxies: MutableList<Proxy>?,
            enableNotification: Boolean,
            config: ProxyHostConfig?
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                this@BaseVpnService.connectVpnSuspend(log, config, enableNotification, this@VpnServiceBinder, proxies ?: emptyList())
            }
        }

        override fun isDomainBlocked(domainString: String?): Boolean {
            if (!useBypassHost) {
                return false
            }
            if (domainString != null) {
                DomainName.getInstance().remove(domainString, 1)
                val entries = AclStore.findEntries(domainString)
                var removed = false
                for (entry in entries) {
                    val result = AclStore.removeEntry(entry)
                    // removed only goes from false to true, so a commit happens if any entry was
                    // removed.
                    if (result) {
                        removed = result
                    }
                }
                if (removed) {
                    AclStore.commit()
                }
            }
            return true
        }

        private fun addBypassHostRules(
            list: List<String>?,
            ruleType: Int = 1
        ): Boolean {
            if (!useBypassHost) {
                return false
            }
            list?.forEach { rule ->
                DomainName.getInstance().remove(rule, 1)
                AclStore.findEntries(rule).forEach { entry ->
                    AclStore.removeEntry(entry)
                }
            }
            AclStore.commit(true, ruleType)
            return true
        }

        override fun getProfileName(): String {
            return LocalSockets.config.dnsHost
        }

        override fun addProxy(proxy: Proxy?): Int {
            // This blocks the binder thread for the whole ping. The result is -1 for a null proxy.
            return runBlocking { this@BaseVpnService.testPing(proxy) }
        }

        override fun getErrorCode() = this@BaseVpnService.getState()

        override fun unregisterCallback(callback: VpnServiceCallback?) {
            this@BaseVpnService.callbacks.unregister(callback)
        }

        override fun setAlias(alias: String?) {
            if (alias != null) {
                LocalHostIpTable.getInstance().hosts.add(alias)
            }
        }

        override fun registerCallback(callback: VpnServiceCallback?) {
            this@BaseVpnService.callbacks.register(callback)
        }

        fun consumeCanShowAds(): Boolean {
            val canShow = this@BaseVpnService.canShowAds
            this@BaseVpnService.canShowAds = false
            return canShow
        }

        /**
         * Adds hosts to the bypass rules (type 1) and commits the store with ruleType.
         */
        fun addBypassHostsStatic(list: List<String>?, ruleType: Int): Boolean {
            if (!useBypassHost) {
                return false
            }
            list?.forEach { host ->
                DomainName.getInstance().add(host, 1)
            }
            AclStore.commit(true, ruleType)
            return true
        }

        /**
         * Adds hosts to the pass rules (type 2) and commits the store with ruleType.
         */
        fun addPassHostsStatic(list: List<String>?, ruleType: Int): Boolean {
            if (!usePassHost) {
                return false
            }
            list?.forEach { host ->
                DomainName.getInstance().add(host, 2)
            }
            AclStore.commit(true, ruleType)
            return true
        }

        suspend fun stopVpn(scope: CoroutineScope, reason: Int) {
            // Stopping is attempted from states 0, 1, 2 and 4, so callers waiting for state 0 after
            // a failed or pending connect get it; while disconnecting (3) this call does nothing.
            if (service.state == 2 || service.state == 0 || service.state == 1 || service.state == 4) {
                // the log message is built but never written
                BaseVpnService.TAG
                LogDisconnect(scope)
                service.stopVpn(reason)
            }
        }

        suspend fun setSmoothCasting(enable: Boolean, smoothCastingChanged: Boolean) {
            BaseVpnService.smoothCasting = enable
            service.changeVpnSettings(BaseVpnService.smoothCasting, smoothCastingChanged)
        }

        suspend fun switchHostModeCoroutine(proxyHostMode: Int, hostNameList: List<String>?): Boolean {
            var incNum = 0
            // The listener is registered before any commit below, so no reported value is missed.
            val notify = Channel<Int>(Channel.UNLIMITED)
            val listener = ProxyModeListener(notify)
            AclStore.addListener(listener)
            service.setHostProxyMode(proxyHostMode)
            // Mode 100 resets cached host IPs and adds bypass hosts. Modes 101 and 102 reset them and
            // add pass hosts. Any other mode changes only the proxy mode before waiting.
            if (proxyHostMode != 100) {
                when (proxyHostMode) {
                    101, 102 -> {
                        HostIpStore.getInstance().hostIps.clear()
                        // the log message is built but never written
                        BaseVpnService.TAG
                        LogWhiteList(hostNameList, proxyHostMode)
                        addPassHostsStatic(hostNameList, 2)
                    }
                }
            } else {
                HostIpStore.getInstance().hostIps.clear()
                addBypassHostsStatic(hostNameList, 2)
            }
            // The channel is unbounded, so values sent while this coroutine is not suspended in
            // receive, for example during the delay, are kept until read.
            var receive = notify.receive()
            // wait until the store reports the state that matches the requested mode
            while (true) {
                // Mode 100 is done when the store reports 1; every other mode waits for 4. Any other
                // value is dropped and the loop blocks on the next one, so it only returns once a
                // matching value arrives.
                if ((receive == 1 && proxyHostMode == 100) || (receive == 4 && proxyHostMode != 100)) {
                    AclStore.removeListener(listener)
                    return true
                }
                // Only the first five mismatched values are followed by a 300 ms pause, at most 1.5 s
                // in total; after that, values are read with no delay.
                if (incNum < 5) {
                    incNum++
                    delay(300L)
                }
                receive = notify.receive()
            }
        }

        suspend fun replaceOtherVpnCoroutine() {
            if (service.state == 0) {
                // the log message is built but never written
                BaseVpnService.TAG
                ReplaceOtherVpnThreadLog
                service.replaceOtherVpn()
            }
        }
    }

    /**
     * State changes go through `single`, so the write and the broadcast keep the order in which
     * they were called.
     */
    open fun onRunningStateUpdate(eMessage: Int) {
        GlobalScope.launch(this@BaseVpnService.single) {
            this@BaseVpnService.setState(eMessage)
            this@BaseVpnService.broadcast {
                it.onRunningStateChange(
                    eMessage
                )
            }
        }
    }

    /**
     * System binds with SERVICE_INTERFACE get the VpnService binder. The custom action gets the
     * control binder and applies its extras. Any other action gets null and a keep-alive
     * notification.
     */
    override fun onBind(intent: Intent): IBinder? {
        val action = intent.action
        if (VpnService.SERVICE_INTERFACE == action) {
            return super.onBind(intent)
        }
        return if ("com.miderex.core.VPN_SERVICE_ACTION_BIND" == action) {
            this.enableNotification = intent.getBooleanExtra(
                "com.miderex.core.KEY_ENABLE_NOTIFICATION",
                true
            )
            this.hasShownAllTimeNotification = intent.getBooleanExtra(
                "com.miderex.core.KEY_DAEMON_NOTIFICATION",
                true
            )
            this.setHostProxyMode(
                intent.getIntExtra(
                    "com.miderex.core.KEY_HOST_PROXY_MODE",
                    BaseVpnService.PROXY_HOST_MODE_BLACK_LIST
                )
            )
            useNewAdsServer = intent.getBooleanExtra(
                "com.miderex.core.KEY_USING_NEW_ADS_SERVER",
                true
            )
            if (this.enableNotification && this.hasShownAllTimeNotification) {
                showAllTimeNotification(this@BaseVpnService.mConfigureIntent)
            }
            this.mBinder
        } else {
            showKeepAliveNotification(
                this.mConfigureIntent,
                this.disappearNotificationContent,
                true
            )
            null
        }
    }

    override fun onCreate() {
        super.onCreate()
        val connectIntent = getConfigureIntent()
        this.mConfigureIntent = connectIntent
        // The notification goes up at creation, so a start as a foreground service meets its
        // deadline.
        showKeepAliveNotification(connectIntent, this.initialNotificationContent, true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showKeepAliveNotification(
            this@BaseVpnService.mConfigureIntent,
            this.disappearNotificationContent, true
        )
        return START_NOT_STICKY
    }

    /**
     * Callbacks are replaced before the stop, so the stop broadcasts reach no client. The fd is
     * closed here, and stopVpn still runs afterwards on the action thread.
     */
    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
        this.callbacks = RemoteCallbackList()
        tunfd?.close()
        tunfd = null
        stopVpn(BaseVpnService.STOP_REASON_SYSTEM_EXIT)
    }

    override fun onRevoke() {
        super.onRevoke()
        stopVpn(BaseVpnService.STOP_REASON_ANDROID_REVOKE)
    }

    /**
     * Queued behind any running action, so a stop never cuts through a connect that is halfway
     * done. The traffic total is read before closeResource, while the monitor still exists.
     */
    fun stopVpn(stopReason: Int) {
        this@BaseVpnService.atomicActionThreadAction {
            GlobalScope.launch(Dispatchers.Main) {
                StopVpnNotification(this@BaseVpnService).invoke(this)
            }
            onRunningStateUpdate(RUNNING_STATE_DISCONNECTING)

            val result =
                this@BaseVpnService.trafficMonitor?.traffic
            val timeStopVpn = System.currentTimeMillis()
            withContext(bgDispatchers) {
                // Stops every component, closes the TUN fd, then calls closeResource.
                StopVpnTeardown(this@BaseVpnService, this)
            }
            // Components are nulled only after closeResource returns. The next connect then builds
            // new ones instead of reusing closed ones.
            this@BaseVpnService.tun2socksServer = null
            this@BaseVpnService.dnsServer = null
            this@BaseVpnService.protectWorker = null
            this@BaseVpnService.tcpServer = null
            this@BaseVpnService.aclTcpServer = null
            this@BaseVpnService.trafficMonitor = null
            this@BaseVpnService.processPool = null
            this@BaseVpnService.dnsGuard = null
            this@BaseVpnService.aclDispatcher = null
            onRunningStateUpdate(BaseVpnService.RUNNING_STATE_STOPPED)
            val currentProfile = this@BaseVpnService.currentProxy
            val time = this@BaseVpnService.requestTime()
            result?.elapsed = time
            this@BaseVpnService.onConnectionFinished(
                result,
                currentProfile, time, stopReason
            )
            // The ad-host addresses are cleared so that the next QoS run fills them again.
            HostAliasTable.adsHostIps.clear()
        }
    }

    fun requestProxyCountry(): String {
        return this.currentProxy?.country ?: "?"
    }

    fun requestTime(): Long {
        return System.currentTimeMillis() - this.vpnConsumedTime.get()
    }

    fun requestTraffic(): Pair<Traffic, Boolean>? {
        return this.trafficMonitor?.currentTraffic()
    }

    abstract fun showKeepAliveNotification(
        configureIntent: PendingIntent?,
        text: String,
        onTop: Boolean = !this.hasShownAllTimeNotification
    )

    abstract suspend fun closeResource()

    abstract fun getConfigureIntent(): PendingIntent?

    abstract fun showAllTimeNotification(configureIntent: PendingIntent?)

    abstract fun showNotification(configureIntent: PendingIntent?)

    abstract fun showStoppingNotification(configureIntent: PendingIntent?)

    abstract fun showConnectingNotification(configureIntent: PendingIntent?)

    // Abstract functions
    abstract fun getBlackListApps(): List<String>?
    abstract fun getWhiteListApps(): List<String>?
    abstract fun getSECSSION(): String

    abstract fun getHost(country: String, hostname: String): List<String>?
    abstract fun insertHost(
        country: String, hostname: String,
        hosts: List<String>
    )

    abstract fun getPreloadAdsDomain(): List<String>

    companion object {
        @JvmStatic
        var useNewAdsServer = true

        @JvmStatic
        var useTransparent = false

        @JvmField
        var useBypassHost = false

        @JvmField
        var usePassHost = false

        @JvmStatic
        var useAclDispatch = false

        @JvmStatic
        var smoothCasting = false

        @JvmStatic
        var bypassLocal = false

        @JvmStatic
        var TAG = "BaseVpnService"
        private var TAG2 = "BaseVpnService2"

        const val STOP_REASON_NORMAL = 1
        const val STOP_REASON_CHANGE_SERVER = 2
        const val STOP_REASON_ESTABLISH_ERROR = 3
        const val STOP_REASON_ANDROID_REVOKE = 4
        const val STOP_REASON_CONNECTION_ABORT = 5
        const val STOP_REASON_SYSTEM_EXIT = 6
        const val STOP_REASON_CHECK_CONNECTION_FAIL = 7
        const val STOP_REASON_REPLACE_OTHER_VPN_FAIL = 8
        const val STOP_REASON_PERMISSION_FAIL = 11
        const val STOP_REASON_INSTALL_ON_SDCARD = 12
        const val STOP_REASON_MAIN_PROCESS_EXIT = 13
        const val STOP_REASON_ESTABLISH_ERROR_FD = 31
        const val STOP_REASON_ESTABLISH_ERROR_GUARD = 32
        const val STOP_REASON_ESTABLISH_ERROR_TUN2SOCKS = 33
        const val STOP_REASON_BIND_SERVICE_ERROR = 10

        const val PROXY_HOST_MODE_BLACK_LIST = 100
        const val PROXY_HOST_MODE_WHITE_LIST = 101
        const val PROXY_HOST_MODE_TRANSPARENT = 102

        const val RUNNING_STATE_STOPPED = 0
        const val RUNNING_STATE_CONNECTING = 1
        const val RUNNING_STATE_CONNECTED = 2
        const val RUNNING_STATE_DISCONNECTING = 3
        const val RUNNING_STATE_CONNECT_FAIL = 4
        const val RUNNING_STATE_REPLACE_SUCCESS = 5
        const val RUNNING_STATE_REPLACE_FAIL = 6

        private const val VPN_ESTABLISHING = 1
        private const val VPN_STOPPING = 2
        private const val VPN_CHANGING_SERVER = 3
        private const val VPN_SETTING_CHANGE = 4
        private const val VPN_REPLACE_OTHER_VPN = 5
        private const val VPN_NOTIFICATION_CHANGE = 6

        @JvmField
        val ONGOING_NOTIFICATION_ID = java.util.Random().nextInt(200) + 1000
    }

}

internal suspend fun testProxyQos(service: BaseVpnService, proxy: Proxy, target: DnsTestTarget, file: File): Triple<Proxy, ProxyQos, HashMap<String, String>?> {
    val result = service.testDnsQos(proxy, target, service.qosDispatcher, file)
    val list = result.first
    return Triple(
        proxy,
        ProxyQos(
            proxy.id, proxy.host, proxy.port, proxy.country, proxy.city, proxy.protocol, proxy.weight,
            list[1].toFloat(), list[0].toFloat(), list[2].toFloat(), list[3].toFloat(),
            ceil(list[4].toFloat()).toInt()
        ),
        result.second
    )
}

internal suspend fun closeTunFd(service: BaseVpnService) {
    // The field is cleared after close, so a second call finds null and skips closing.
    service.tunfd?.close()
    service.tunfd = null
}

private object LogProcessPollExit : () -> Any? {
    override fun invoke(): Any {
        return "guarded process poll exit"
    }
}

private object LogRemovePassHostIps : () -> Any? {
    override fun invoke(): Any {
        return "start remove all added pass-only host ips"
    }
}
