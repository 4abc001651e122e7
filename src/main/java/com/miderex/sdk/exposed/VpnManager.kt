/*
 * Gives the host app one object through which it drives the VPN SDK. install must run first: it
 * initialises DeviceStore, keeps the built config and copies its proxy modes into the shared
 * stores that later calls and versionCode read. Connect, disconnect, server change and listener
 * registration are launched on GlobalScope and return at once, so the caller gets no result from
 * them. The server list, ping and connection-check queries are suspend functions that return their
 * results directly.
 */
package com.miderex.sdk.exposed

import android.content.Context
import app.location2.SettingsStore
import app.location2.changeVpnNotificationSetting
import carrier.config.DeviceStore
import com.miderex.sdk.AppVpnService
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.ConnectionUtil
import com.miderex.sdk.exposed.model.Server
import com.miderex.sdk.exposed.model.ServersList
import data.MemoryDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The app's entry to the VPN SDK: setup, listeners, connect / disconnect / change server, the
 * settings handed to the service, and the server list and ping queries.
 */
object VpnManager {

    const val HOST_PROXY_MODE_BLACK_LIST = 100
    const val HOST_PROXY_MODE_WHITE_LIST = 101
    const val HOST_PROXY_MODE_TRANSPARENT = 102

    /**
     * Null until install runs; only install sets it.
     */
    var vpnConfig: VpnConfig? = null
        private set

    var debugger: VpnDebugListener? = null

    /**
     * 2 proxies only the listed apps; any other mode proxies all apps but the listed ones.
     */
    var proxyListMode: Int = 2

    /**
     * The version of the app that carries the SDK, reported with its logs.
     */
    val versionCode: Int
        get() = DeviceStore.getInstance().context.let {
            // Reads the context that DeviceStore received in install, so it depends on install
            // having run.
            @Suppress("DEPRECATION")
            it.packageManager.getPackageInfo(it.packageName, 0).versionCode
        }

    fun install(context: Context, clazz: Class<out AppVpnService>, builder: VpnBuilder) {
        // DeviceStore is initialised before anything else, because versionCode and the proxy-list
        // calls read their context from it.
        DeviceStore.init(context)
        val config = builder.build()
        vpnConfig = config
        repository.vpnServiceClazz = clazz
        // Replaces the default mode 2 with the configured mode, so isGlobalProxy follows the
        // builder's setting until changeVpnProxySetting changes it.
        proxyListMode = config.proxyListMode
        MemoryDataProvider.proxyHostMode = config.proxyHostMode
        MemoryDataProvider.usingNewAdsServer = config.usingNewAdsServers
        SettingsStore.initialized = config.debug
    }

    /**
     * The app's local config; its "all_servers" entry is the encoded server list used when no list
     * can be fetched.
     */
    fun setLocalConfig(config: Map<String, String>) {
        // Without an "all_servers" entry, the stored country config stays as it was.
        config["all_servers"]?.let { DeviceStore.getInstance().countryConfig = it }
    }

    fun registerConnectingListener(listener: VpnConnectingListener) {
        // Unconfined runs up to the first suspension at once, so the listener is set on return.
        GlobalScope.launch(Dispatchers.Unconfined) {
            // The name is qualified so the call reaches the package-level function; an unqualified
            // call would resolve to this member of the same name and recurse.
            com.miderex.sdk.exposed.registerConnectingListener(listener)
        }
    }

    fun unregisterConnectingListener(listener: VpnConnectingListener) {
        GlobalScope.launch(Dispatchers.Unconfined) { UnregisterConnectingCoroutine(listener)() }
    }

    suspend fun registerVpnStatusListener(listener: VpnStatusListener) {
        // Qualified for the same reason as in registerConnectingListener.
        com.miderex.sdk.exposed.registerVpnStatusListener(listener)
    }

    fun checkConnectListener() {
        // Throws when the repository holds no connecting listener, for example before
        // registerConnectingListener has run.
        if (repository.connectingListener == null)
            throw IllegalStateException("please call VpnManager.registerConnectingListener() first!")
    }

    fun connect(context: Context, config: ConnectionConfig) {
        // Returns before the connect starts; GlobalScope ties the work to no lifecycle, so it
        // keeps running even when the calling screen is gone.
        GlobalScope.launch(Dispatchers.Main) { ConnectCoroutine(context, config)() }
    }

    fun disconnect(context: Context) {
        GlobalScope.launch(Dispatchers.Main) { DisconnectCoroutine(context)() }
    }

    fun changeServer(context: Context, config: ConnectionConfig) {
        GlobalScope.launch(Dispatchers.Main) { ChangeServerCoroutine(context, config)() }
    }

    /**
     * @param excluded true: the apps bypass the VPN; false: only they go through it. The list is
     * kept for the next connect, which hands it to the service again.
     */
    fun changeVpnProxySetting(packages: List<String>, excluded: Boolean) {
        // Only the list for the chosen mode is replaced; the other stored list stays as it was.
        if (excluded) DeviceStore.getInstance().bypassList = packages else DeviceStore.getInstance().proxyList = packages
        // Mode 1 (apps bypass the VPN) makes isGlobalProxy true, and mode 2 (only the listed apps)
        // makes it false.
        proxyListMode = if (excluded) 1 else 2
        repository.changeVpnProxySetting(DeviceStore.getInstance().context, packages, excluded, true)
    }

    fun changeVpnSmoothCasting(enable: Boolean) {
        GlobalScope.launch(Dispatchers.Main) { ChangeSmoothCastingCoroutine(enable, enable)() }
    }

    /**
     * The setting itself is the "enableNotification" preference the app has just written.
     */
    fun changeVpnNotificationSetting(enable: Boolean) {
        // Runs on the repository's dispatcher, not on Main like the connect calls.
        GlobalScope.launch(repository.dispatcher) { changeVpnNotificationSetting(repository) }
    }

    fun isGlobalProxy(): Boolean = proxyListMode != 2

    fun preTestServers(config: ConnectionConfig) {
        // Launched on IO, and qualified so it reaches the package-level preTestServers instead of
        // this member.
        GlobalScope.launch(Dispatchers.IO) { com.miderex.sdk.exposed.preTestServers(config) }
    }

    /**
     * Null when ConnectionUtil yields no server list; otherwise that list is converted to the
     * exposed model.
     */
    suspend fun apiGetServers(): ServersList? = ConnectionUtil.apiGetAllServers()?.toServersList()

    /**
     * @return the delay in ms, or a negative value when the server cannot be reached
     */
    suspend fun ping(server: Server): Int {
        // Returns -1 without pinging when the server config yields no proxy; otherwise it returns
        // the testPing result unchanged.
        val proxy = pingProxy(pingDecode(server.config)) ?: return -1
        return repository.testPing(proxy)
    }

    suspend fun checkServerConnection(server: Server): Int {
        // Works like ping, but the decoding and the proxy building go through the coroutine
        // objects; it returns -1 when no proxy results.
        val proxy = CheckServerProxyCoroutine(CheckServerDecodeCoroutine(server.config)())() ?: return -1
        return repository.testPing(proxy)
    }
}
