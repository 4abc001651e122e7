/*
 * Picks VPN servers for the SDK: it fetches the server list by racing two sources against a 10 s
 * timer, tests and ranks cities, and hands the chosen proxy, city and server to the connect path.
 * preTestingServers runs a selection ahead of connect and keeps the result in a ConnectionTestTask
 * for each config. getValidServers later polls that task, and if it holds nothing it runs a fresh
 * selection in whatever time is left. The shared state is the testTasks map, plus the
 * AtomicBoolean flags and error holder that the three coroutines of one apiGetAllServers call use
 * to wait for each other.
 */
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
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.saveUserSelection
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds no state of its own apart from testTasks, so every call works on arguments, repositories
 * or SettingsStore.
 */
internal object ConnectionUtil {

    /**
     * Pre-test results, keyed by the connection config they were made for.
     */
    private val testTasks = ConcurrentHashMap<String, ConnectionTestTask>()

    /**
     * Configs that serialize to the same JSON share one task, so a pre-test done for one of them
     * is found again by getValidServers for an equal config.
     */
    private fun testKey(config: ConnectionConfig?) = SettingsStore.gson.toJson(config)

    /**
     * Ranks candidates by the rating the QoS test gave them, best first.
     */
    val proxyQosComparator: Comparator<Triple<Proxy, CityWithOneServerVo, ServersList.Server>?> =
        compareByDescending { it?.second?.tempRating ?: Int.MIN_VALUE }

    /**
     * Turns an empty list into null, so callers only have to check for null.
     */
    fun <T> orNull(list: List<T>?): List<T>? = if (list.isNullOrEmpty()) null else list

    /**
     * Clamps from above only: notBiggerThanMax(12, 10) gives 10, while a value below max, even a
     * negative one, comes back unchanged.
     */
    fun notBiggerThanMax(value: Int, max: Int): Int = min(value, max)

    fun notBiggerThanMax(value: Float, max: Float): Float = min(value, max)

    /**
     * A server passes when each rate its QoS test measured is below the config's limit; a rate
     * that was not measured fails it.
     */
    fun isServerAvailable(config: ConnectionConfig, errorRate: Float?, dropRate: Float?, tcpFailRate: Float?): Boolean =
        errorRate != null && dropRate != null && tcpFailRate != null &&
                errorRate < config.errorRate && dropRate < config.dropRate && tcpFailRate < config.tcpFailRate

    suspend fun logServerError(
        listener: VpnConnectingListener?,
        pair: Triple<Proxy, CityWithOneServerVo, ServersList.Server>
    ) = logServerErrorAction(listener, pair)

    /**
     * The servers of the group (1 normal, 2 premium, 3 vip); the fastest strategy adds the normal
     * servers to a paid group.
     */
    fun getCandidateList(allServers: AllServers2?, groupId: Int, isFastestStrategy: Boolean): List<CityWithOneServerVo>? {
        // Any id other than 2 or 3, such as 0 or 4, falls back to the normal group.
        val group = when (groupId) {
            2 -> allServers?.premiumServers
            3 -> allServers?.vipServers
            else -> allServers?.normalServers
        }
        // Here the group is returned as it is, which may be null or empty.
        if (!isFastestStrategy || groupId == 1) return group
        // Premium servers come first, then normal ones. If both are missing or empty, orNull
        // returns null rather than an empty list.
        return orNull((group ?: emptyList()) + (allServers?.normalServers ?: emptyList()))
    }

    /**
     * The delay to the city's first server, also kept in its testPing; -1 when it cannot be
     * measured.
     */
    suspend fun testSpeed(vo: CityWithOneServerVo): Int {
        // The city's vo is decoded into a proxy; if that gives nothing, the ping is skipped and
        // testPing stays as it was.
        val proxy = availableProxyCoroutine(vo, Memory.getInstance().context())?.first ?: return -1
        val ping = VpnRepository.getInstance().testPing(proxy)
        vo.testPing = ping
        return ping
    }

    /**
     * The free city among the fastest-city names with the lowest delay; after 6 s without one, the
     * fixed city 1.
     */
    suspend fun getFreeFastestCity(allServers: AllServers2?): CityWithOneServerVo = coroutineScope {
        // Names are lowercased with Locale.ENGLISH before the lookup, so the match does not depend
        // on the device locale.
        val cities = allServers?.normalServers
            ?.filter { ConnectionRepository.fastestCityNames.contains(it.cityName?.lowercase(Locale.ENGLISH)) }
            ?: emptyList()
        // Every city is tested at the same time. Only a positive testPing is counted as a result,
        // and when none is positive the fallback city is used.
        val tested = async {
            cities.map { vo ->
                async {
                    freeFastestCitySpeedTestCoroutine(vo)
                    freeFastestCityIdentityCoroutine(vo)
                }
            }.awaitAll().filter { it.testPing > 0 }.minByOrNull { it.testPing } ?: freeFastestCityDelayCoroutine()
        }
        val timeout = async { freeFastestCityDelayCoroutine() }
        // Whichever of the test and the timer finishes first wins. cancelChildren then stops the
        // other one, along with any speed tests still running, so the scope can return.
        val city = select<CityWithOneServerVo> {
            tested.onAwait { it }
            timeout.onAwait { it }
        }
        coroutineContext.cancelChildren()
        city
    }

    /**
     * Decodes the servers of the given cities, runs the QoS test on them (with up to 2 ads
     * servers) and returns the fastest available one.
     */
    suspend fun getFreeFastestCityServer2(
        config: ConnectionConfig,
        listener: VpnConnectingListener?,
        servers: List<CityWithOneServerVo>,
        preferredCityId: Int?,
        adsServers: List<CityWithOneServerVo>
    ): Triple<Proxy, CityWithOneServerVo, ServersList.Server>? {
        val context = Memory.getInstance().context()
        val decoded = coroutineScope {
            // Servers are decoded in parallel; a city whose proxy cannot be built is dropped
            // instead of failing the whole call.
            servers.map { vo -> async { availableProxyCoroutine(vo, context)?.let { Triple(it.first, vo, it.second) } } }
                .awaitAll()
        }.filterNotNull()
        if (decoded.isEmpty()) return null
        // Ad servers are decoded only after at least one real candidate exists.
        val adsProxies = coroutineScope {
            adsServers.map { vo -> async { availableProxyCoroutine(vo, context)?.first } }.awaitAll()
        }.filterNotNull()
        // Only decoded cities become candidates. The ads proxies go into the proxy list, after the
        // candidate proxies, but get no candidate entry.
        val candidates = ArrayList<Triple<Proxy, CityWithOneServerVo, ServersList.Server>?>(decoded)
        return FastestProxyCoroutine(
            decoded.map { it.first } + adsProxies, candidates, preferredCityId, config, listener
        ).run()
    }

    /**
     * Races the backend list, the interface server's list and a 10 s timer; a list with servers is
     * kept in SettingsStore.
     */
    suspend fun apiGetAllServers(serverApi: ServerApi, vpnRepository: VpnRepository): AllServers2? = coroutineScope {
        ConnectionRepository.logWithTs(ConnectionRepository.TAG, LogAllServersStart)
        val startTime = System.currentTimeMillis()
        val cfFinished = AtomicBoolean(false)
        val dsFinished = AtomicBoolean(false)
        val errorRef = Ref.ObjectRef<Exception?>()
        val dsTestRes = Ref.IntRef()
        // A failed fetch waits for the other one to fail too, so the select takes a list if
        // either gets one.
        val cf = async { cloudflareFetchCoroutine(serverApi, startTime, cfFinished, dsFinished, errorRef) }
        val ds = async { proxyFetchCoroutine(serverApi, dsTestRes, startTime, cfFinished, dsFinished, errorRef) }
        val timeout = async { apiFetchTimeoutCoroutine(cfFinished, dsFinished, errorRef) }
        // If the backend list succeeds at 2 s, it wins at once. If it fails at 2 s, that coroutine
        // waits for the other fetch, so a proxy list arriving at 5 s is chosen instead. If both
        // fail, the timer returns null.
        val allServers = select<AllServers2?> {
            cf.onAwait { it }
            ds.onAwait { it }
            timeout.onAwait { it }
        }
        // The losing coroutines are cancelled here so that their remaining waits do not hold the
        // scope open.
        coroutineContext.cancelChildren()
        // The fetched list is returned even when it has no servers, but only a list with servers
        // replaces the saved one.
        if (AllServers2.hasServers(allServers)) SettingsStore.saveAllServers(allServers)
        allServers
    }

    suspend fun apiGetAllServers(): AllServers2? =
        apiGetAllServers(ConnectionRepository.getInstance().apiService, VpnRepository.getInstance())

    /**
     * Picks a server for the config ahead of connect and keeps it for getValidServers.
     */
    suspend fun preTestingServers(config: ConnectionConfig) {
        val key = testKey(config)
        // getOrPut reuses the task for an equal config. A task already testing makes this call
        // return at once instead of starting a second selection.
        val task = testTasks.getOrPut(key) { ConnectionTestTask(key) }
        if (task.isTesting()) return
        task.setTesting()
        val startTime = System.currentTimeMillis()
        // A failed selection is recorded as a failed task rather than thrown, so getValidServers
        // sees that testing is over and stops waiting.
        val result = try {
            ConnectionRepository.getInstance().connectingAsync2(VpnRepository.getInstance().dispatcher).await()
        } catch (e: Exception) {
            null
        }
        if (result == null) {
            task.setFailed()
        } else {
            task.setResult(result)
            ConnectionRepository.logWithTs(ConnectionRepository.TAG, LogPreTestEnd(startTime, key, result))
        }
    }

    /**
     * The pre-tested server for the config, or one picked now within timeoutMs. The first value is
     * the test state: ConnectionTestTask.STATE_TEST_OK (2) when a server was found.
     */
    suspend fun getValidServers(
        config: ConnectionConfig?,
        timeoutMs: Long
    ): Pair<Int, Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?> {
        val startTime = System.currentTimeMillis()
        val task = testTasks[testKey(config)]
        // The task is looked up once and polled every 20 ms until it stops testing or timeoutMs
        // has passed.
        while (task != null && task.isTesting() && System.currentTimeMillis() - startTime < timeoutMs) {
            kotlinx.coroutines.delay(20)
        }
        task?.getValidServer()?.let { return ConnectionTestTask.STATE_TEST_OK to it }
        // The fallback only gets the time left over. For example, with timeoutMs 3000 and 1200 ms
        // spent waiting, it has 1800 ms; once the time is used up, max gives 0, and the call
        // yields null and STATE_TEST_FAILED.
        val result = withTimeoutOrNull(max(timeoutMs - (System.currentTimeMillis() - startTime), 0)) {
            ConnectionRepository.getInstance().connectingAsync2(VpnRepository.getInstance().dispatcher).await()
        }
        return if (result != null) ConnectionTestTask.STATE_TEST_OK to result else ConnectionTestTask.STATE_TEST_FAILED to null
    }

    /**
     * If any of the three parts is null, nothing is saved.
     */
    suspend fun saveConnectedServer(selected: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>) {
        val proxy = selected.first ?: return
        val city = selected.second ?: return
        val server = selected.third ?: return
        saveUserSelection(Triple(proxy, city, server))
    }

    suspend fun logServerErrorAction(
        listener: VpnConnectingListener?,
        pair: Triple<Proxy, CityWithOneServerVo, ServersList.Server>
    ) {
        // Builds the SDK-facing Server from the city and its server, and passes along the rates
        // the QoS test stored on the city. Nothing happens when listener is null.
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
        // Ends early once both fetches have flagged failure, and otherwise after 10 s.
        suspendDelay(10_000, listOf(cfFinished, dsFinished))
        // An error already recorded by a fetch is kept, and is not overwritten by the timeout.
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

            // The mcc list is saved before the emptiness check, so a response without servers
            // still updates it.
            saveMccList(allServers)

            ConnectionRepository.logWithTs(ConnectionRepository.TAG, LogCloudflareSuccess)

            if (!AllServers2.hasServers(allServers)) {
                throw IllegalArgumentException("data list is empty -$allServers")
            }
            allServers
        } catch (ex: Exception) {
            // The error is logged only while the network is connected.
            if (NetworkRepository.getInstance().isConnected()) {
                ConnectionRepository.logWithTs(ConnectionRepository.TAG, LogCloudflareError)
            }

            // The flag is set before waiting, so the proxy fetch and the timer can see that this
            // source has failed.
            cfFinished.set(true)
            // Waits until 10 s after the shared start or until the proxy fetch fails, whichever
            // comes first; then null ends this coroutine in the select. For example, a failure at
            // 3 s waits at most 7 s.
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
                // The list is fetched as plain HTTP from port 800 of the interface server's host.
                val url = "http://" + proxy.element!!.host + ":800/" + ServerConfig.getProxyPrefix() + ".json"
                serverApi.getAllServers(url)
            }

            saveMccList(dsAllServers)

            if (!AllServers2.hasServers(dsAllServers)) {
                throw IllegalArgumentException("data list is empty -$dsAllServers")
            }

            // The freshness code decides whether this result can win at once.
            dsTestRes.element = AllServers2.getFreshness(dsAllServers)

            ConnectionRepository.logWithTs(ConnectionRepository.TAG) {
                    "${proxy.element!!.host} proxy server success get allServers code=${dsTestRes.element} real code=${dsAllServers?.time}"
            }

            // Only code 4 returns immediately.
            if (dsTestRes.element == 4) {
                // IF freshness is OK, return DS server result (ASAP)
                return dsAllServers
            } else {
                // Any other code holds the list back until the backend fetch fails or 10 s after
                // start. A backend list that succeeds in the meantime therefore wins the select
                // first.
                val delay = max(10_000L - (System.currentTimeMillis() - startTime), 0)
                suspendDelay(delay, listOf(cfStartWaited))
                ConnectionRepository.logWithTs(ConnectionRepository.TAG, LogProxySuccessReturn)
                return dsAllServers
            }
        } catch (ex: Exception) {
            // 接口服务器拉取失败
            if (NetworkRepository.getInstance().isConnected()) {
                ConnectionRepository.logWithTs(ConnectionRepository.TAG) {
                    "http://" + proxy.element?.host + "/" + qd.AndroidNetHelper.getPathName(
                        Memory.getInstance().context().packageName
                    ) + ".json error"
                }
            }

            // The flag is set before waiting, so the backend fetch and the timer can see that this
            // source has failed.
            dsFinished.set(true)
            val delay = max(10_000L - (System.currentTimeMillis() - startTime), 0)
            suspendDelay(delay, listOf(cfStartWaited))

            errorRef.element = ex

            null
        }
    }

    /**
     * Polls every 20 ms (or every ms if that is smaller) until every flag is set or ms has
     * elapsed. An empty list, or ms of 0, returns after the first check.
     */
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

    /**
     * A null or empty mcc map leaves the stored list untouched. Otherwise it is written as JSON
     * under KEY_LAST_MCC_LIST with apply, so the disk write happens in the background.
     */
    private fun saveMccList(allServers: AllServers2?) {
        allServers?.mcc?.let { map ->
            if (map.isEmpty()) {
                return@let
            }
            val mccListStr = SettingsStore.gson.toJson(map, MccListMapType().type)

            ConnectionRepository.logWithRemark(ConnectionRepository.TAG, MccListLog(map))
            Memory.getInstance().prefs().edit().putString(KEY_LAST_MCC_LIST, mccListStr).apply()
        }
    }

    private object ServerInfoSupplier : Function0<Any?> {
        override fun invoke(): Any? {
            return ConnectionRepository.serverInfo()
        }
    }

    /**
     * The log texts are Function0 objects, so logWithTs receives a supplier and not a built
     * string.
     */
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
        /**
         * The elapsed time is computed when invoke runs, not when the object is created.
         */
        override fun invoke(): String {
            return (("PreTesting end in ${System.currentTimeMillis() - startTime}ms key=${key}"
                    + " cityId=${pair.second.cityId} vpsId=${pair.third.serverId} rating=${pair.second.tempRating}"))
        }
    }

    private const val KEY_LAST_MCC_LIST = "LastMccList"
}
