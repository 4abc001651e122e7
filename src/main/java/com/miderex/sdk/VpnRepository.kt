package com.miderex.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import com.google.gson.reflect.TypeToken
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.exposed.VpnConnectingListener
import com.miderex.sdk.exposed.VpnStatusListener
import carrier.config.DeviceStore
import data.MemoryDataProvider
import app.net3.DeviceInfo
import net.AndroidNetHelper
import app.vpn.VpnServiceInterface
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Process-wide holder of the bound VPN service clients, the status channels and the jobs that
 * start and stop the VPN.
 */
class VpnRepository {

    lateinit var vpnServiceClazz: Class<out AppVpnService>
    var connectingListener: VpnConnectingListener? = null

    private var physicsVpnServerJob: Job? = null
    var connectedCity: CityWithOneServerVo? = null
    private var stopVpnJob: Job? = null
    private var stopVpnServiceJob: Job? = null
    private var startVpnServiceJob: Job? = null

    /**
     * Each channel holds at most one event, so offer() drops a new event while an older one is
     * still unread.
     */
    private val vpnStatusChannel: Channel<Boolean> = Channel(1)
    private val vpnConnectingChannel: Channel<Boolean> = Channel(1)
    private val vpnFailChannel: Channel<Boolean> = Channel(1)
    private val vpnConnectedChannel: Channel<Boolean> = Channel(1)
    private val vpnDisconnectedChannel: Channel<Boolean> = Channel(1)
    private val dispatcher: ExecutorCoroutineDispatcher =
            Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Each entry pairs a 16-character request id with the channel that should receive that
     * request's QoS results.
     */
    private val pendingQosRequests: MutableList<Pair<String, Channel<List<ProxyQos>>>> =
        ArrayList()
    private val atLeastOneRunningStateListener = object {}
    private var statusListeners = mutableListOf<VpnStatusListener>()

    /**
     * Keyed by the Context that bound the service, so each binding can be removed on its own when
     * it disconnects.
     */
    private var clients: ConcurrentHashMap<Context, Pair<VpnServiceInterface?, ServiceConnection>> =
        ConcurrentHashMap<Context, Pair<VpnServiceInterface?, ServiceConnection>>(3)

    private val initialFlag = AtomicBoolean(true)
    private val bindingFlag = AtomicBoolean(false)
    private val toggleInProgress = AtomicBoolean(false)
    private var restartFlag: AtomicBoolean = AtomicBoolean(false)
    private var stopRequested: AtomicBoolean = AtomicBoolean(false)
    private var startRequested: AtomicBoolean = AtomicBoolean(false)

    companion object {

        var instance: VpnRepository? = null

        // Double-checked creation: the second null check inside the lock keeps two racing threads
        // from building two instances.
        fun get(): VpnRepository {
            if (instance == null) {
                synchronized(VpnRepository::class.java) {
                    if (instance == null) {
                        instance = VpnRepository()
                    }
                }
            }
            return instance!!
        }
    }

    val connectedState: Channel<Boolean>
        get() {
            // Discards any stale buffered event, so a caller that receives from the returned
            // channel only sees events sent after this call.
            vpnConnectedChannel.poll()
            return vpnConnectedChannel
        }

    val connectingState: Channel<Boolean>
        get() {
            vpnConnectingChannel.poll()
            return vpnConnectingChannel
        }

    val runningState: Channel<Boolean>
        get() {
            vpnStatusChannel.poll()
            return vpnStatusChannel
        }

    /**
     * prepare() returns null only when the user has already granted VPN consent; any exception
     * counts as not granted.
     */
    private fun isVpnPermissionGranted(context: Context): Boolean = try {
        VpnService.prepare(context.applicationContext) == null
    } catch (e: Exception) {
        false
    }

    fun getClient(): VpnServiceInterface? {
        // Returns the first bound interface found. Entries whose interface is still null (bind
        // requested, not yet connected) are skipped.
        return clients.keys.mapNotNull { clients[it]?.first }.firstOrNull()
    }

    // Retries once when the first call to the service fails
    fun getVpnStatusCode(): Int? = try {
        getClient()?.errorCode
    } catch (e: Exception) {
        try {
            getClient()?.errorCode
        } catch (e2: Exception) {
            null
        }
    }

    /**
     * Returns an unbuffered channel, so whoever sends the results suspends until a caller receives
     * them.
     */
    suspend fun getUdpQos(proxies: List<Proxy>): Channel<List<ProxyQos>> {
        ensureInitialized().await()
        val channel = Channel<List<ProxyQos>>()
        // The id is cut to 16 characters of the encoded UUID, the same string stored in
        // pendingQosRequests.
        val requestId = AndroidNetHelper.encode(UUID.randomUUID().toString()).take(16)
        try {
            getClient()?.requestUdpQos(requestId, proxies)
        } catch (e: Exception) {
        }
        // The channel is registered even when there is no client or the request threw, so the
        // caller still gets a channel back.
        pendingQosRequests.add(Pair(requestId, channel))
        return channel
    }

    suspend fun reset2PassAllHosts(): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.reset2PassAllHosts() ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun removeWhiteListHosts(hosts: List<String>): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.removeWhiteListHosts(hosts) ?: false
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun changePhysicsVpnServer(context: Context) {
        ensureInitialized().await()
        try {
            getClient()?.changePhysicsVpnServer()
        } catch (e: Exception) {
        }
    }

    suspend fun addHostToLocalResolve(host: String) {
        ensureInitialized().await()
        try {
            getClient()?.addHostToLocalResolve(host)
        } catch (e: Exception) {
        }
    }

    fun onVpnBroadcast(action: String) {
        // The failure notification is shown at once on the calling thread; the channel events are
        // sent later on the main thread.
        if (action == "com.miderex.vpnsdk.ACTION_VPN_FAIL") {
            connectingListener?.showConnectingFailNotification()
        }
        GlobalScope.launch(Dispatchers.Main) {
            when (action) {
                "com.miderex.vpnsdk.ACTION_VPN_FAIL" -> vpnFailChannel.offer(true)
                "com.miderex.vpnsdk.ACTION_VPN_STOP" -> vpnDisconnectedChannel.offer(true)
            }
        }
    }

    suspend fun stopVpnServiceInternal(context: Context, code: Int) {
        // Clears the pending-stop flag first so toggleVpn stops returning early once this stop has
        // run.
        stopRequested.set(false)
        applyHostProxyMode(code)
        // The stop event is sent even when no client is bound, so listeners still see the
        // disconnect.
        onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_STOP")
    }

    suspend fun applyHostProxyMode(mode: Int) {
        ensureInitialized().await()
        try {
            getClient()?.setHostProxyMode(mode)
        } catch (e: Exception) {
        }
    }

    fun bindVpnService(
        context: Context,
        onServiceConnected: (VpnServiceInterface) -> Unit,
        onServiceDisconnected: () -> Unit,
        onBinderDied: () -> Unit
    ) {
        // Stays null until onServiceConnected runs, since binding completes asynchronously.
        var client: VpnServiceInterface? = null
        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val iface = VpnServiceInterface.Stub.asInterface(service)
                client = iface
                // Replaces the placeholder entry stored after bindService with the real interface.
                clients[context] = Pair(iface, this)
                try {
                    // A dead binder calls onBinderDied, which can happen without
                    // onServiceDisconnected reaching this repository first.
                    service?.linkToDeath({ onBinderDied.invoke() }, 0)
                } catch (e: Exception) {
                }
                onServiceConnected.invoke(iface)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                clients.remove(context)
                onServiceDisconnected.invoke()
            }
        }
        // The bind intent carries the current notification, host-proxy-mode and ads-server
        // settings so the service starts with them.
        val intent = Intent(context, vpnServiceClazz)
            .apply {
                action = "com.miderex.core.VPN_SERVICE_ACTION_BIND"
                putExtra(
                    "com.miderex.core.KEY_ENABLE_NOTIFICATION",
                    DeviceStore.get().prefs.getInt("enableNotification", 0).let {
                        it == 0 || it != 1
                    }
                )
                putExtra(
                    "com.miderex.core.KEY_DAEMON_NOTIFICATION",
                    DeviceStore.get().prefs.getBoolean("daemonNotification", true)
                )
                putExtra(
                    "com.miderex.core.KEY_HOST_PROXY_MODE",
                    MemoryDataProvider.proxyHostMode
                )
                putExtra("com.miderex.core.KEY_USING_NEW_ADS_SERVER", MemoryDataProvider.usingNewAdsServer)
            }
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        // Registers the connection right away with a null interface, so getClient() ignores it
        // until the service connects.
        clients[context] = Pair(client, serviceConnection)
    }

    /**
     * Runs on the single-thread dispatcher and reports only whether some client is bound already;
     * it neither binds nor waits for a bind.
     */
    fun ensureInitialized(): Deferred<Boolean> {
        return GlobalScope.async(dispatcher) {
            getClient() != null
        }
    }

    suspend fun toggleVpn(context: Context) {
        // Only one toggle runs at a time; a second call made while one is in progress returns
        // without doing anything.
        if (!toggleInProgress.compareAndSet(false, true)) {
            return
        }
        // Falls back to the telephony operator and then to "100000", so code is never null below.
        if (DeviceInfo.networkOperator == null) {
            DeviceInfo.networkOperator = DeviceStore.get().getTelephonyManager()?.networkOperator
        }
        if (DeviceInfo.networkOperator == null) {
            DeviceInfo.networkOperator = "100000"
        }
        val code = DeviceInfo.networkOperator ?: "100000"
        val currentLocale = Locale.getDefault().toString()
        val mccList = MemoryDataProvider.gson.fromJson<List<Int>>(
            "[460,525]",
            object : TypeToken<List<Int>>() {}.type
        )
        mccList.any { code.startsWith(it.toString()) }
        val regionList = MemoryDataProvider.gson.fromJson<List<String>>(
            "[\"CN\",\"SG\"]",
            object : TypeToken<List<String>>() {}.type
        )
        regionList.any {
            currentLocale.lowercase(Locale.ENGLISH).contains(it.lowercase(Locale.ENGLISH))
        }
        // A pending stop or start wins over the toggle. The guard flag is released on every return
        // path.
        if (stopRequested.get()) {
            toggleInProgress.set(false)
            return
        }
        if (startRequested.get()) {
            toggleInProgress.set(false)
            return
        }
        if (ensureInitialized().await()) {
            // 2 stops the running VPN, 0 starts it, no status stops it internally
            when (getVpnStatusCode()) {
                2 -> stopVpnServiceFromAnyWhere(context, 1)
                0 -> startVpnServiceFromAnyWhere(context)
                null -> stopVpnServiceInternal(context, 10)
            }
        } else {
            // With no bound client, the toggle always takes the stop path.
            stopVpnServiceInternal(context, 10)
        }
        toggleInProgress.set(false)
    }

    suspend fun registerStatusListener(listener: VpnStatusListener) {
        // Listeners are added on the main thread, so the list is only changed from that thread.
        withContext(Dispatchers.Main.immediate) {
            statusListeners.add(listener)
        }
        ensureInitialized().await()
    }

    suspend fun changePhysicsVpnServerFromAnyWhere(context: Context) {
        // Cancels and waits for the previous request first, so at most one server change runs at a
        // time. The start and stop methods below follow the same rule.
        physicsVpnServerJob?.cancelAndJoin()
        physicsVpnServerJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            changePhysicsVpnServer(context)
        }
    }

    suspend fun stopVpnServiceFromAnyWhere(context: Context, code: Int) {
        stopVpnServiceJob?.cancelAndJoin()
        stopVpnServiceJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            stopVpnServiceInternal(context, code)
        }
    }

    suspend fun stopVpnAnyway(context: Context) {
        stopVpnJob?.cancelAndJoin()
        stopVpnJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            stopVpnServiceInternal(context, 10)
        }
    }

    suspend fun addWhiteListHosts(hosts: List<String>): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.addWhiteListHosts(hosts) ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun removeAllBypassHost(): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.removeAllBypassHost() ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun startVpnServiceFromAnyWhere(context: Context) {
        // A stale failure notification is cleared before a new start attempt.
        connectingListener?.cancelConnectingFailNotification()
        startVpnServiceJob?.cancelAndJoin()
        startVpnServiceJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            if (isVpnPermissionGranted(context)) {
                context.startService(Intent(context, vpnServiceClazz))
            } else {
                // Without VPN consent the service is not started; a failure event is sent instead.
                onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_FAIL")
            }
        }
    }

    suspend fun switchHostProxy(proxyHostLevel: Int, domainsLevelTurns: List<String>): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.replaceVpn(proxyHostLevel, domainsLevelTurns) ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun addBypassHost(host: String): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.addBypassHost(host) ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun addBypassHosts(hosts: List<String>): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.addBypassHosts(hosts) ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun addDnsForBypassHost(host: String, dnsList: List<String>) {
        ensureInitialized().await()
        try {
            getClient()?.addDnsForBypassHost(host, dnsList)
        } catch (e: Exception) {
        }
    }

    fun changeVpnProxySetting(
        context: Context,
        hosts: List<String>,
        excluded: Boolean,
        aiPlainAdArea: Boolean
    ) {
        GlobalScope.launch(dispatcher) {
            ensureInitialized().await()
            try {
                // excluded picks which list gets hosts; the other list is always sent empty.
                getClient()?.updateProxySetting(
                    if (excluded) emptyList() else hosts,
                    if (excluded) hosts else emptyList(),
                    aiPlainAdArea
                )
            } catch (e: Exception) {
            }
        }
    }
}
