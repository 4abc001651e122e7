/*
 * Runs one VPN connection attempt from start to finish and picks the server it connects through.
 * The start action claims the stopRequested flag, asks for VPN permission when needed, replaces
 * the line, gets a proxy from fetchServersAndConnect, applies the host list, launches the VPN
 * service and waits for it to come up. Progress is reported through onVpnBroadcast actions and
 * analytics calls. Each failed step calls stopVpnServiceInternal with its own code and returns.
 */
package com.miderex.sdk

import android.content.Context
import analysis.AnalysisRepository
import analysis.BuryingPoint
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.connection.ConnectionUtil
import com.miderex.sdk.connection.SingleProxyFetcher
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.Debugger
import com.miderex.sdk.exposed.VpnManager
import carrier.config.DeviceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.location2.ConnectionRepository
import app.location2.SettingsStore

internal suspend fun VpnRepository.startVpnServiceFromAnyWhereAction(context: Context) {
    System.currentTimeMillis()
    // Only one start can proceed: if the flag is already true, a second call returns at once. The
    // flag is set back to false here only after a successful connection.
    if (!stopRequested.compareAndSet(false, true)) {
        Debugger.print("vpn connecting, abort connect vpn, wait for reponse")
        return
    }
    BuryingPoint.launchStartServer()
    val count = SettingsStore.connectCount
    BuryingPoint.launchConnectCount(count)
    val all = SettingsStore.getAllServers()
    var time = 0L
    all
        ?.let {
            time = it.time
        }
    BuryingPoint.launchConfigTimeStamp(time)
    BuryingPoint.launchConnectStartEnd()

    onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_CONNECTING")
    // Log message lambdas are only referenced here, never printed
    StartVpnServiceLog
    val vpnServiceHelper = ensureInitialized()
    if (vpnServiceHelper.await()) {
        ListenerRegisteredLog
        if (!isVpnPrepared(context)) {
            connectingListener?.let {
                // Discards any leftover answer before the listener is handed the channel. This way
                // the receive below waits for a fresh reply.
                vpnFailChannel.poll()
                it.onFetchVpnPermission(vpnFailChannel)
            }
            PrepareVpnLog
            vpnFailChannel.poll()
            // Suspends until a permission result is sent on the channel. A false result stops with
            // code 11.
            val permission = vpnFailChannel.receive()
            PrepareResultLog(permission)
            if (!permission) {
                stopVpnServiceInternal(context, 11)
                return
            }
        } else {
            VpnPreparedLog
        }
        stopVpnSuspend(context)
    } else {
        // The service helper failed to initialize, so the attempt stops with code 10 before any
        // server work.
        stopVpnServiceInternal(context, 10)
        return
    }
    // NonCancellable lets the line replacement finish even if this coroutine is cancelled
    // meanwhile.
    val replaceResult = withContext(NonCancellable) { replaceLine() }
    if (!replaceResult) {
        ReplaceVpnFailLog
        onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_FAIL")
        stopVpnServiceInternal(context, 8)
        return
    } else {
        ReplaceVpnSuccessLog
        onVpnBroadcast("com.miderex.vpnsdk.ACTION_FETCH_SERVERS")
        ReplaceVpnSuccess2Log
    }
    val connectResult = fetchServersAndConnect(context)
    // Fails when there is no result at all and also when the result carries no proxy.
    if (connectResult?.first == null) {
        BuryingPoint.launchFetchServersFail()
        FetchServersFailLog
        onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_FAIL")
        stopVpnServiceInternal(context, 5)
        return
    }
    connectedCity = connectResult.second
    EstablishServiceLog
    onVpnBroadcast("com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE")
    BuryingPoint.markStage(500)
    ConnectResultLog(connectResult)
    GlobalScope.launch { ConnectionUtil.saveConnectedServer(connectResult) }
    val useProxyList = VpnManager.proxyListMode == 2
    // With mode 2, the proxy list is applied and false is passed as the third argument. In any
    // other mode, the bypass list is applied with true.
    val hosts = if (useProxyList) DeviceStore.obtain().proxyList else DeviceStore.obtain().bypassList
    val hostList = hosts?.toList()
    applyProxyList(context, hostList, !useProxyList, false)
    val log: RealTimeTrafficLog? = AnalysisRepository.obtain().trafficLogHolder?.let {
        it.refresh.invoke()
        it.log
    }
    val proxies = listOf(connectResult.first!!).toMutableList()
    val notificationFlag = DeviceStore.obtain().getPreferences().getInt("enableNotification", 0)
    // The expression reduces to notificationFlag != 1. For example, 0 gives true, 1 gives false,
    // and 2 gives true.
    val showNotification = notificationFlag == 0 || notificationFlag != 1
    // The service starts in GlobalScope on vpnDispatcher, so it is not tied to this coroutine. The
    // next line waits for the result without being cancellable.
    GlobalScope.launch(vpnDispatcher) { startVpnService(log, proxies, showNotification) }
    val established = withContext(NonCancellable) { awaitVpnEstablished() }
    if (established) {
        VpnSuccessLog
        BuryingPoint.launchConnectSuccess()
        BuryingPoint.launchConnectEnd()
        // The connect count is raised only on success. Its previous value was reported to
        // analytics when this attempt began.
        SettingsStore.connectCount = SettingsStore.connectCount + 1
        VpnConnectedLog
        stopRequested.set(false)
        restartFlag.set(true)
        onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS")
        onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_SUCCESS")
        connectingListener?.cancelConnectingFailNotification()
        GlobalScope.launch(Dispatchers.Main) { notifyConnected(connectResult) }
        return
    }
    BuryingPoint.launchEstablishServiceFail()
    EstablishFailLog
    onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_FAIL")
    // The service was launched but never came up, so this path stops with code 3.
    stopVpnServiceInternal(context, 3)
}

private suspend fun VpnRepository.fetchServersAndConnect(
    context: Context
): Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>? {
    // Strategy 9 connects straight to the configured quick-connect server
    if (SettingsStore.getConnectionConfig()?.connectStrategy == 9) {
        val server = SettingsStore.getConnectionConfig()?.quickConnectServer
        return ConnectionRepository.obtain().connectingAsync2(server, context)
    }
    val config = SettingsStore.getConnectionConfig()
    AnalysisRepository.obtain().overviewLogger?.startTime = System.currentTimeMillis()
    val servers = ConnectionUtil.getValidServers(config, 10000L)
    // A status of 2 uses the found result directly. The strategy is mapped to an analytics mode:
    // for example, 3 gives 0, 10 gives 7, and an unlisted or null strategy gives 3.
    if (servers.first == 2) {
        val strategy = config?.connectStrategy
        BuryingPoint.setConnectMode(
            when (strategy) {
                1 -> 1
                3 -> 0
                2 -> 6
                4 -> 4
                10 -> 7
                else -> 3
            }
        )
        // Missing city or server ids are reported as -1.
        val cityId = servers.second?.second?.cityId ?: -1
        val serverId = servers.second?.third?.serverId ?: -1
        BuryingPoint.launchCityId(cityId)
        BuryingPoint.launchServerId(serverId)
        return servers.second
    }
    // Fallback path: requests a recommended server with 2 for premium configs and 1 otherwise,
    // then fetches its proxy. Returns null when no server is recommended.
    return ConnectionRepository.obtain().getRecommendedServer(if (config?.isPremium == true) 2 else 1)
        ?.let { SingleProxyFetcher(it, context).fetch() }
}
