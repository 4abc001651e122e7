package com.miderex.sdk.connection

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.VpnConnectingListener
import com.miderex.sdk.exposed.model.Server
import ee.ServerApi
import carrier.config.Memory
import carrier.config.ServerConfig
import app.location2.ConnectionRepository
import app.location2.MccListLog
import app.location2.MccListMapType
import app.location2.SettingsStore
import app.network2.NetworkRepository
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal object ConnectionUtil {

    suspend fun logServerErrorAction(
        listener: VpnConnectingListener?,
        pair: Triple<Proxy, CityWithOneServerVo, ServersList.Server>
    ) {
        listener?.onServerError(
            Server(
                pair.second.cityId,
                pair.second.cityName,
                pair.second.nation,
                pair.second.abbreviation,
                pair.second.isPremium,
                pair.third.serverId,
                pair.third.config,
                pair.third.rating,
                pair.second.groupId),
            pair.second.dropRate,
            pair.second.errorRate,
            pair.second.tcpFailRate
        )
    }

    /**
     * 拉取服务器列表的 10s 超时定时器
     */
    suspend fun apiFetchTimeoutCoroutine(
        cfFinished: AtomicBoolean,
        dsFinished: AtomicBoolean,
        errorRef: Ref.ObjectRef<Exception?>
    ): AllServers2? {
        suspendDelay(10_000, listOf(cfFinished, dsFinished))
        if (errorRef.element == null) {
            errorRef.element = CancellationException("fetch servers exceed 10s")
        }
        return null
    }

    /**
     * 从 cloudflare 拉取服务器列表
     */
    suspend fun cloudflareFetchCoroutine(
        serverApi: ServerApi,
        startTime: Long,
        cfFinished: AtomicBoolean,
        cfWaited: AtomicBoolean,
        errorRef: Ref.ObjectRef<Exception?>
    ): AllServers2? {
        return try {
            val packageName = Memory.getInstance().context().packageName
            val allServers = serverApi.getAllServers(
                ServerConfig.getServerUrl(),
                packageName,
                if (SettingsStore.useV3Keys) "n" else "o"
            )

            saveMccList(allServers)

            ConnectionRepository.logWithTs(ConnectionRepository.TAG, LogCloudflareSuccess)

            if (!AllServers2.hasServers(allServers)) {
                throw IllegalArgumentException("data list is empty -$allServers")
            }
            allServers
        } catch (ex: Exception) {
            if (NetworkRepository.getInstance().initialCheck()) {
                ConnectionRepository.logWithTs(ConnectionRepository.TAG, LogCloudflareError)
            }

            cfFinished.set(true)
            val delay = max(10_000L - (System.currentTimeMillis() - startTime), 0)
            suspendDelay(delay, listOf(cfWaited))

            errorRef.element = ex

            null
        }
    }

    /**
     * 从接口服务器拉取服务器列表
     */
    suspend fun proxyFetchCoroutine(
        serverApi: ServerApi,
        dsTestRes: Ref.IntRef,
        startTime: Long,
        cfStartWaited: AtomicBoolean,
        dsFinished: AtomicBoolean,
        errorRef: Ref.ObjectRef<Exception?>
    ): AllServers2? {
        val proxy = Ref.ObjectRef<Proxy?>()
        return try {
            // Get DS server
            proxy.element = getInterfaceServer()
                    ?: throw IllegalArgumentException("no interface server can be found")

            val dsAllServers = run {
                val url = "http://" + proxy.element!!.host + ":800/" + ServerConfig.getProxyPrefix() + ".json"
                serverApi.getAllServers(url)
            }

            saveMccList(dsAllServers)

            if (!AllServers2.hasServers(dsAllServers)) {
                throw IllegalArgumentException("data list is empty -$dsAllServers")
            }

            dsTestRes.element = AllServers2.getFreshness(dsAllServers)

            ConnectionRepository.logWithTs(ConnectionRepository.TAG) {
                    "${proxy.element!!.host} proxy server success get allServers code=${dsTestRes.element} real code=${dsAllServers?.time}"
            }

            if (dsTestRes.element == 4) {
                // IF freshness is OK, return DS server result (ASAP)
                return dsAllServers
            } else {
                val delay = max(10_000L - (System.currentTimeMillis() - startTime), 0)
                suspendDelay(delay, listOf(cfStartWaited))
                ConnectionRepository.logWithTs(ConnectionRepository.TAG, LogProxySuccessReturn)
                return dsAllServers
            }
        } catch (ex: Exception) {
            // 接口服务器拉取失败
            if (NetworkRepository.getInstance().initialCheck()) {
                ConnectionRepository.logWithTs(ConnectionRepository.TAG) {
                    "http://" + proxy.element?.host + "/" + qd.AndroidNetHelper.getPathName(
                        Memory.getInstance().context().packageName
                    ) + ".json error"
                }
            }

            dsFinished.set(true)
            val delay = max(10_000L - (System.currentTimeMillis() - startTime), 0)
            suspendDelay(delay, listOf(cfStartWaited))

            errorRef.element = ex

            null
        }
    }

    suspend fun suspendDelay(ms: Long, conditions:List<AtomicBoolean>) {
        val st = System.currentTimeMillis()
        while (true) {
            var allSet = true
            conditions.forEach {
                if (!it.get()) {
                    allSet = false
                }
            }
            if (allSet) {
                break
            }
            val ts = System.currentTimeMillis() - st
            if (ts >= ms) {
                break
            }
            kotlinx.coroutines.delay(min(20, ms))
        }
    }

    suspend fun getInterfaceServer(): Proxy? {
        // getting where is the ds server
        return null
    }

    private fun saveMccList(allServers: AllServers2?) {
        allServers?.mcc?.let { map ->
            if (map.isEmpty()) {
                return@let
            }
            val mccListStr = SettingsStore.getGson().toJson(map, MccListMapType().type)

            ConnectionRepository.logWithRemark(ConnectionRepository.TAG, MccListLog(map))
            Memory.getInstance().prefs().edit().putString(KEY_LAST_MCC_LIST, mccListStr).apply()
        }
    }

    private object ServerInfoSupplier : Function0<Any?> {
        override fun invoke(): Any? {
            return ConnectionRepository.serverInfo()
        }
    }

    private object LogAllServersStart : Function0<Any?> {
        override fun invoke(): String {
            return "AllServers get start"
        }
    }

    private object LogStartLoadingServers : Function0<Any?> {
        override fun invoke(): String {
            return "start loading servers"
        }
    }

    private object LogCloudflareSuccess : Function0<Any?> {
        override fun invoke(): String {
            return "cloudflare success get allAservers"
        }
    }

    private object LogCloudflareError : Function0<Any?> {
        override fun invoke(): String {
            return "cloudflare pa/v3/dist error"
        }
    }

    private object LogProxySuccessReturn : Function0<Any?> {
        override fun invoke(): String {
            return "proxy server success get allAservers return"
        }
    }

    private class LogPreTestEnd(
        val startTime : Long,
        val key: String,
        val pair: Triple<Proxy, CityWithOneServerVo, ServersList.Server>
    ) : Function0<Any?> {
        override fun invoke(): String {
            return (("PreTesting end in ${System.currentTimeMillis() - startTime}ms key=${key}"
                    + " cityId=${pair.second.cityId} vpsId=${pair.third.serverId} rating=${pair.second.tempRating}"))
        }
    }

    private const val KEY_LAST_MCC_LIST = "LastMccList"
}
