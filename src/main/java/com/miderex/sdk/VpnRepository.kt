/*
 * Keeps one process-wide repository that binds the app's VPN service and forwards calls to the
 * service interface once it is bound. Most calls first await ensureInitialized, which runs
 * BindServiceJob on a single-thread dispatcher. They then call the first connected client,
 * catching its exceptions and falling back to false, -1, null or nothing. State reaches callers
 * through one-slot channels whose getters drop any value still waiting. Broadcasts feed the fail
 * and disconnected channels. Start, stop and server-change requests each keep their last job,
 * which a new request cancels and joins before it launches its own. Atomic flags gate toggleVpn.
 */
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
import app.location2.BindServiceJob
import app.location2.broadcastListenerTask
import app.location2.connectVpn
import app.location2.replaceVpnServiceContinuation
import app.location2.stopVpnServiceContinuation
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.connection.model.ServersList
import kotlin.jvm.internal.Ref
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

class VpnRepository {

    /**
     * Must be assigned before bindVpnService builds its Intent; reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vpnServiceClazz: Class<out AppVpnService>
    var connectingListener: VpnConnectingListener? = null

    /**
     * Each job field holds the last launched job of its kind, so the matching FromAnyWhere or
     * Anyway method can cancel and join it before launching the next.
     */
    private var physicsVpnServerJob: Job? = null
    var connectedCity: CityWithOneServerVo? = null
    private var stopVpnJob: Job? = null
    internal var stopVpnServiceJob: Job? = null
    internal var startVpnServiceJob: Job? = null

    /**
     * Capacity one: offer returns false and drops the new value while one is still buffered, so
     * each channel holds at most one pending report.
     */
    private val vpnStatusChannel: Channel<Boolean> = Channel(1)
    private val vpnConnectingChannel: Channel<Boolean> = Channel(1)
    internal val vpnFailChannel: Channel<Boolean> = Channel(1)
    private val vpnConnectedChannel: Channel<Boolean> = Channel(1)
    internal val vpnDisconnectedChannel: Channel<Boolean> = Channel(1)
    /**
     * One thread runs every ensureInitialized body in turn, so binding and flag syncing never
     * overlap; changeVpnProxySetting also launches on it.
     */
    internal val dispatcher: ExecutorCoroutineDispatcher =
            Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Pairs each request id created in getUdpQos with the channel meant to receive that request's
     * answer; entries are only added in this class.
     */
    internal val pendingQosRequests: MutableList<Pair<String, Channel<List<ProxyQos>>>> =
        ArrayList()
    internal val atLeastOneRunningStateListener = AtLeastOneRunningStateListener(this)
    internal var statusListeners = mutableListOf<VpnStatusListener>()

    /**
     * Keyed by the Context that bound. The interface stays null until the connection fills it, and
     * getClient skips such entries. Initial capacity is 3.
     */
    private var clients: ConcurrentHashMap<Context, Pair<VpnServiceInterface?, ServiceConnection?>> =
        ConcurrentHashMap<Context, Pair<VpnServiceInterface?, ServiceConnection?>>(3)
    internal val serviceClients get() = clients
    internal val vpnDispatcher get() = dispatcher

    /**
     * initialFlag starts true and the others false. toggleVpn returns at once while stopRequested
     * or startRequested is set.
     */
    internal val initialFlag = AtomicBoolean(true)
    internal val bindingFlag = AtomicBoolean(false)
    /**
     * Only the caller whose compareAndSet succeeds runs toggleVpn; concurrent toggles return
     * without doing anything.
     */
    private val toggleInProgress = AtomicBoolean(false)
    internal var restartFlag: AtomicBoolean = AtomicBoolean(false)
    internal var stopRequested: AtomicBoolean = AtomicBoolean(false)
    internal var startRequested: AtomicBoolean = AtomicBoolean(false)

    companion object {

        // These JVM names make Java see the accessors as instanceValue(), so they don't clash with
        // the @JvmStatic getInstance() below.
        @get:JvmName("instanceValue")
        @set:JvmName("instanceValue")
        var instance: VpnRepository? = null

        // Creates the instance lazily under a lock on the class, checking again inside so two
        // racing threads don't both create one. Setting instance to null makes the next call build
        // a new repository.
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

        @JvmStatic
        fun getInstance(): VpnRepository = get()

        /**
         * The shared repository once the VPN service is bound.
         */
        suspend fun ensureInitialized(): VpnRepository = get().also { it.ensureInitialized().await() }
    }

    /**
     * Each getter polls first, discarding a report left from earlier, so a caller that then
     * receives waits for the next one. For example, a fail offered before a connect attempt is not
     * mistaken for that attempt's result.
     */
    val connectedState: Channel<Boolean>
        get() {
            vpnConnectedChannel.poll()
            return vpnConnectedChannel
        }

    val connectingState: Channel<Boolean>
        get() {
            vpnConnectingChannel.poll()
            return vpnConnectingChannel
        }

    val failState: Channel<Boolean>
        get() {
            vpnFailChannel.poll()
            return vpnFailChannel
        }

    val runningState: Channel<Boolean>
        get() {
            vpnStatusChannel.poll()
            return vpnStatusChannel
        }

    /**
     * VpnService.prepare returns null when the user has already granted VPN permission; any
     * exception counts as not prepared.
     */
    fun isVpnPrepared(context: Context): Boolean = try {
        VpnService.prepare(context.applicationContext) == null
    } catch (e: Exception) {
        false
    }

    /**
     * Returns the interface of the first entry that has one; ConcurrentHashMap keys have no
     * insertion order, so with several bound contexts the choice is not fixed.
     */
    fun getClient(): VpnServiceInterface? {
        return clients.keys.mapNotNull { clients[it]?.first }.firstOrNull()
    }

    // Retries once when the first call to the service fails
    fun getVpnStatusCode(): Int? = try {
        // Null when no client is connected yet.
        getClient()?.errorCode
    } catch (e: Exception) {
        try {
            getClient()?.errorCode
        } catch (e2: Exception) {
            null
        }
    }

    /**
     * Returns a one-slot channel, so the service's answer is kept until the caller receives it.
     */
    suspend fun getUdpQos(proxies: List<Proxy>): Channel<List<ProxyQos>> {
        ensureInitialized().await()
        val channel = Channel<List<ProxyQos>>(1)
        // The id is the first 16 characters of the encoded random UUID, and it pairs the request
        // with its channel in pendingQosRequests.
        val requestId = AndroidNetHelper.encode(UUID.randomUUID().toString()).take(16)
        // The channel is registered before the request, so an answer that comes at once is kept,
        // and even when there is no client or the request threw, so the caller still gets a
        // channel back.
        pendingQosRequests.add(Pair(requestId, channel))
        try {
            getClient()?.setProxyGroup(requestId, proxies)
        } catch (e: Exception) {
        }
        return channel
    }

    /**
     * Returns the service's isPaused answer, or false when no client is connected or the call
     * throws.
     */
    suspend fun reset2PassAllHosts(): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.isPaused() ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun removeWhiteListHosts(hosts: List<String>): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.setDnsServers(hosts) ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun addHostToLocalResolve(host: String) {
        ensureInitialized().await()
        try {
            getClient()?.setAlias(host)
        } catch (e: Exception) {
        }
    }

    /**
     * The fail notification is shown at once, on the calling thread. The channel offer and
     * broadcastListenerTask run later on the main thread, where offer drops the value if one is
     * already waiting.
     */
    fun onVpnBroadcast(action: String) {
        if (action == "com.miderex.vpnsdk.ACTION_VPN_FAIL") {
            connectingListener?.showConnectingFailNotification()
        }
        GlobalScope.launch(Dispatchers.Main) {
            when (action) {
                "com.miderex.vpnsdk.ACTION_VPN_FAIL" -> vpnFailChannel.offer(true)
                "com.miderex.vpnsdk.ACTION_VPN_STOP" -> vpnDisconnectedChannel.offer(true)
            }
            broadcastListenerTask(this@VpnRepository, action)
        }
    }

    /**
     * Clears stopRequested so toggleVpn stops returning early. It then reports a stop broadcast
     * itself, so vpnDisconnectedChannel gets true after the stop call.
     */
    suspend fun stopVpnServiceInternal(context: Context, code: Int) {
        stopRequested.set(false)
        stopVpnService(code)
        onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_STOP")
    }

    suspend fun stopVpnService(code: Int) {
        ensureInitialized().await()
        try {
            getClient()?.stopVpn(code)
        } catch (e: Exception) {
        }
    }

    fun bindVpnService(
        context: Context,
        onServiceConnected: (VpnServiceInterface) -> Unit,
        onServiceDisconnected: () -> Unit,
        onBinderDied: () -> Unit
    ) {
        // A mutable holder shared with VpnServiceConnection together with the three callbacks; it
        // is null when registered below.
        val client = Ref.ObjectRef<VpnServiceInterface?>()
        val serviceConnection = VpnServiceConnection(
            client, this, onBinderDied, context, onServiceConnected, onServiceDisconnected
        )
        val intent = Intent(context, vpnServiceClazz)
            .apply {
                action = "com.miderex.core.VPN_SERVICE_ACTION_BIND"
                putExtra(
                    "com.miderex.core.KEY_ENABLE_NOTIFICATION",
                    DeviceStore.get().prefs.getInt("enableNotification", 0).let {
                        // This is true for every stored value except 1: the default 0 gives true,
                        // 1 gives false and 2 gives true.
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
        // Registers the connection with a null interface before binding, so getClient() ignores it
        // until the service connects, and a connection reported during bindService is kept.
        clients[context] = Pair(client.element, serviceConnection)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Runs on the single-thread dispatcher: binds the service once and syncs the flags with its
     * state (BindServiceJob); true when bound.
     */
    fun ensureInitialized(): Deferred<Boolean> {
        // Every call starts a new async job; BindServiceJob decides whether binding is still
        // needed, and callers await its Boolean.
        return GlobalScope.async(dispatcher) {
            BindServiceJob(this@VpnRepository).run()
        }
    }

    suspend fun toggleVpn(context: Context) {
        if (!toggleInProgress.compareAndSet(false, true)) {
            return
        }
        // Fills the network operator from the telephony manager when unset and falls back to a
        // fixed code, so code below is never null.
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
        // A pending stop or start request wins, and the toggle is dropped. toggleInProgress is
        // cleared first so the next toggle can run.
        if (stopRequested.get()) {
            toggleInProgress.set(false)
            return
        }
        if (startRequested.get()) {
            toggleInProgress.set(false)
            return
        }
        if (ensureInitialized().await()) {
            // 2 stops the running VPN, 0 or a failed connect (4) starts it, no status stops it
            // internally
            when (getVpnStatusCode()) {
                2 -> stopVpnServiceFromAnyWhere(context, 1)
                0, 4 -> startVpnServiceFromAnyWhere(context)
                null -> stopVpnServiceInternal(context, 10)
            }
        } else {
            stopVpnServiceInternal(context, 10)
        }
        toggleInProgress.set(false)
    }

    /**
     * The list is changed on the main thread only; immediate skips the redispatch when the caller
     * is already there.
     */
    suspend fun registerStatusListener(listener: VpnStatusListener) {
        withContext(Dispatchers.Main.immediate) {
            statusListeners.add(listener)
        }
        ensureInitialized().await()
    }

    /**
     * cancelAndJoin waits for the previous change to finish cancelling, so only one server change
     * runs at a time; the same holds for the two stop methods below.
     */
    suspend fun changePhysicsVpnServerFromAnyWhere(context: Context) {
        physicsVpnServerJob?.cancelAndJoin()
        physicsVpnServerJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            changePhysicsVpnServerFromAnyWhereAction(context)
        }
    }

    suspend fun stopVpnServiceFromAnyWhere(context: Context, code: Int) {
        stopVpnServiceJob?.cancelAndJoin()
        stopVpnServiceJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            stopVpnServiceFromAnyWhereAction(context, code)
        }
    }

    suspend fun stopVpnAnyway(context: Context) {
        stopVpnJob?.cancelAndJoin()
        stopVpnJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            stopVpnAnywayAction(context)
        }
    }

    suspend fun addWhiteListHosts(hosts: List<String>): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.addAllowedApps(hosts) ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun removeAllBypassHost(): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.isEnabled() ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun startVpnServiceFromAnyWhere(context: Context) {
        // Clears a fail notification left from the last attempt before the new start begins.
        connectingListener?.cancelConnectingFailNotification()
        startVpnServiceJob?.cancelAndJoin()
        // Dispatched, not run in place: the caller's connect-start analytics (api, strategy) are
        // queued before the flow's, whose end check needs them
        startVpnServiceJob = GlobalScope.launch(Dispatchers.Main) {
            startVpnServiceFromAnyWhereAction(context)
        }
    }

    suspend fun switchHostProxy(proxyHostLevel: Int, domainsLevelTurns: List<String>): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.addBypassRoute(proxyHostLevel, domainsLevelTurns) ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun addBypassHost(host: String): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.isProxyAllowed(host) ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun addBypassHosts(hosts: List<String>): Boolean {
        ensureInitialized().await()
        return try {
            getClient()?.addRoutes(hosts) ?: false
        } catch (e: Exception) {
            false
        }
    }

    suspend fun addDnsForBypassHost(host: String, dnsList: List<String>) {
        ensureInitialized().await()
        try {
            getClient()?.setSessionRules(host, dnsList)
        } catch (e: Exception) {
        }
    }

    /**
     * excluded chooses the slot for hosts: true sends (empty, hosts), false sends (hosts, empty).
     * The call is fire-and-forget on the single-thread dispatcher.
     */
    fun changeVpnProxySetting(
        context: Context,
        hosts: List<String>,
        excluded: Boolean,
        aiPlainAdArea: Boolean
    ) {
        GlobalScope.launch(dispatcher) {
            ensureInitialized().await()
            try {
                getClient()?.setSplitTunnel(
                    if (excluded) emptyList() else hosts,
                    if (excluded) hosts else emptyList(),
                    aiPlainAdArea
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Ends a session left from before, so the connect flow starts from state 0. From state 0 no
     * session runs: a stop there would close the new session's disconnect log before it began.
     */
    suspend fun stopVpnSuspend(context: Context) {
        // Status 0 returns at once; any other status, null included, goes on to stop and wait.
        if (getVpnStatusCode() == 0) return
        stopVpnServiceContinuation(this)
        // The service reports state 0 once stopped; replaceLine is done only from state 0.
        failState.receive()
    }

    suspend fun replaceOtherVpnServiceInternal(reason: Any?) {
        ensureInitialized().await()
        try {
            getClient()?.replaceOtherVpn()
        } catch (e: Exception) {
        }
    }

    /**
     * Asks the service to end other VPN apps' sessions and waits for its answer (state 5 or 6).
     */
    suspend fun replaceLine(): Boolean {
        replaceVpnServiceContinuation(this)
        // The request is sent before the result task starts waiting.
        return ReplaceResultTask(this).run()
    }

    suspend fun startVpnService(log: RealTimeTrafficLog?, proxies: List<Proxy>?, forceReconnect: Boolean) {
        connectVpn(this, log, proxies, forceReconnect)
    }

    /**
     * Waits for the service to report connected (state 2, true) or failed (state 4, false).
     */
    suspend fun awaitVpnEstablished(): Boolean = StartServiceResultTask(this).run()

    fun notifyConnected(selected: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>) {
        // Notifies only when all three parts are present; the unchecked cast just narrows the
        // types already checked as non-null.
        if (selected.first != null && selected.second != null && selected.third != null) {
            @Suppress("UNCHECKED_CAST")
            ServerSelectedNotifier(this, selected as Triple<Proxy, CityWithOneServerVo, ServersList.Server>)
                .notifySelected()
        }
    }

    fun applyProxyList(context: Context, hosts: List<String>?, excluded: Boolean, restart: Boolean) {
        // Null hosts become an empty list, and restart is passed on as the last setSplitTunnel
        // flag.
        changeVpnProxySetting(context, hosts ?: emptyList(), excluded, restart)
    }

    /**
     * The delay to the proxy in ms as the service measures it; -1 when it cannot be measured.
     */
    suspend fun testPing(proxy: Proxy): Int {
        ensureInitialized().await()
        // The binder call runs on the IO dispatcher, and the result is -1 when no client is
        // connected or the call throws.
        return withContext(Dispatchers.IO) {
            try {
                getClient()?.addProxy(proxy) ?: -1
            } catch (e: Exception) {
                -1
            }
        }
    }
}
