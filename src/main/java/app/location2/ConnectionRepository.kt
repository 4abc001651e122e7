/*
 * Chooses the VPN servers to try when connecting. It loads a server list from SettingsStore, else
 * from the API, else by decoding and parsing the country config. It then narrows the list by group
 * and by the device's mobile country code, the chosen city or nation, or a fixed set of city
 * names, and hands a capped, shuffled list to ConnectionUtil.getFreeFastestCityServer2. One shared
 * instance from getInstance holds the mutable state: connectingJob, serverBudget and
 * connectingListener. connectingAsync2(dispatcher) cancels and waits for the previous selection
 * before starting a new one.
 */
package app.location2

import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.miderex.core.model.Proxy
import com.miderex.sdk.Coder
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectStrategy
import com.miderex.sdk.connection.ConnectionUtil
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.VpnConnectingListener
import com.miderex.sdk.exposed.VpnManager
import app.vpn.api.AnalysisScope
import app.net3.DeviceInfo
import carrier.config.DeviceStore
import carrier.config.MccListProvider
import api2.ServerApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import android.content.Context
import com.miderex.sdk.exposed.model.Server
import app.common.NoLog

/**
 * Kept as one process-wide instance, so its var fields are shared by every caller of getInstance
 * or obtain.
 */
class ConnectionRepository {
    var connectingListener: VpnConnectingListener? = null

    // the running server selection
    var connectingJob: Deferred<Triple<Proxy, CityWithOneServerVo, ServersList.Server>?>? = null

    // base number of servers taken from a group
    var maxServerCount = 5

    // number of servers taken from the city the user selected
    val selectedCityServerCount = 5

    // how many more servers may still be picked for the speed test
    var serverBudget = 10

    /**
     * Holds the shared instance, the fallback city names and small logging helpers.
     */
    companion object {
        val TAG: String = ConnectionRepository::class.java.simpleName

        // cities used for the speed test when nothing else matches
        val fastestCityNames: ArrayList<String> = arrayListOf(
            "New York".lowercase(Locale.ENGLISH),
            "Chicago".lowercase(Locale.ENGLISH),
            "Denver".lowercase(Locale.ENGLISH),
            "Dallas".lowercase(Locale.ENGLISH),
            "Miami".lowercase(Locale.ENGLISH),
            "Singapore".lowercase(Locale.ENGLISH),
            "Montreal".lowercase(Locale.ENGLISH),
            "Frankfurt".lowercase(Locale.ENGLISH),
            "London".lowercase(Locale.ENGLISH),
            "Strasbourg".lowercase(Locale.ENGLISH)
        )

        /**
         * The JvmName annotations rename the property's accessors to instanceValue, so the getter
         * does not clash on the JVM with the getInstance() function below.
         */
        @get:JvmName("instanceValue")
        @set:JvmName("instanceValue")
        var instance: ConnectionRepository? = null

        /**
         * Double-checked creation: the lock is taken only while instance is still null, and the
         * second check inside stops two threads that both passed the first check from each
         * creating an instance.
         */
        fun getInstance(): ConnectionRepository {
            if (instance == null) {
                synchronized(ConnectionRepository::class.java) {
                    if (instance == null) {
                        instance = ConnectionRepository()
                    }
                }
            }
            return instance!!
        }

        fun obtain(): ConnectionRepository = getInstance()

        /**
         * Prefixes the message with System.currentTimeMillis(); msg is invoked only inside the
         * lambda given to NoLog, so it runs only when NoLog runs that lambda.
         */
        fun logWithTs(tag: String, msg: () -> Any?) = NoLog.i(tag) { "${System.currentTimeMillis()} ${msg()}" }

        fun logWithRemark(tag: String, msg: () -> Any?) = NoLog.i(tag) { "${msg()}" }

        fun logE(tag: String, msg: () -> Any?) = NoLog.e(tag) { "${msg()}" }

        fun logI(tag: String, msg: () -> Any?) = NoLog.i(tag) { "${msg()}" }

        /**
         * The server list the selection works on.
         */
        fun serverInfo(): Any? = SettingsStore.getAllServers()
    }

    /**
     * Both are created on first use; vpnRepository throws at that moment if VpnRepository.instance
     * is still null.
     */
    val apiService by lazy { Injection.create(ServerApi::class.java) }
    val vpnRepository by lazy { VpnRepository.instance!! }

    /**
     * Picks one random server of the given group, preferring cities mapped to the device's MCC.
     * Group 1 is normal, 2 premium, 3 VIP; any other value throws IllegalArgumentException. Each
     * fallback list takes at most maxServerCount + 1 servers (6 with the default of 5).
     */
    suspend fun getRecommendedServer(group: Int): CityWithOneServerVo? {
        var allServers: AllServers2? = SettingsStore.allServers
        // The stored list is used unless it is missing or forceRefresh is true; an API result
        // replaces it only when AllServers2.isValid accepts it.
        if (allServers == null || SettingsStore.forceRefresh == true) {
            // api获取server
            val allServerVos = ConnectionUtil.apiGetAllServers(apiService, vpnRepository)
            if (AllServers2.isValid(allServerVos)) {
                allServers = allServerVos
            }
        }
        if (!AllServers2.isValid(allServers)) {
            // fall back to the server list stored in the country config
            val countryConfig = DeviceStore.getInstance().countryConfig
            // NonCancellable lets the decode and the parse finish even if the calling coroutine is
            // cancelled meanwhile.
            val decodeJS = withContext(NonCancellable) {
                Coder.decodeAsync(DeviceStore.getInstance().context, countryConfig.trim(), null).await()
            }
            withContext(NonCancellable) {
                allServers = SettingsStore.gson.fromJson<AllServers2>(
                    decodeJS?.trim(),
                    object : TypeToken<AllServers2>() {}.type
                )
            }
        }
        val recommendedServer = ArrayList<CityWithOneServerVo>()
        val listMcc = MccListProvider.mccList
        // The operator string is cached in DeviceInfo; when the telephony manager gives none,
        // "100000" is stored, so later calls skip the lookup.
        if (DeviceInfo.networkOperator == null) {
            DeviceInfo.networkOperator = DeviceStore.getInstance().telephonyManager?.networkOperator
        }
        if (DeviceInfo.networkOperator == null) {
            DeviceInfo.networkOperator = "100000"
        }
        val operator = DeviceInfo.networkOperator ?: "100000"
        // The MCC is the first three characters of the operator string, e.g. "310260" gives "310";
        // for "100000" or an empty string no MCC is taken and the MCC city list stays empty.
        val mcc = if (operator != "100000" && !TextUtils.isEmpty(operator)) operator.substring(0, 3) else null
        val mccCityIds = mcc?.let { listMcc[it] }
        var cityIdsByMcc: List<Int> = if (mccCityIds == null || mccCityIds.isEmpty()) emptyList() else mccCityIds
        // With no MCC cities, the single city from ConnectionUtil.getFreeFastestCity is used
        // instead.
        if (cityIdsByMcc.isEmpty()) {
            cityIdsByMcc = arrayListOf(ConnectionUtil.getFreeFastestCity(allServers).cityId)
        }
        val servers = when (group) {
            1 -> allServers?.normalServers
            2 -> allServers?.premiumServers
            3 -> allServers?.vipServers
            else -> throw IllegalArgumentException("Cannot found such group=$group of servers")
        }
        servers?.filter { cityIdsByMcc.contains(it.cityId) }?.forEach { recommendedServer.add(it) }
        // Fallback order when no server matched: United States servers of the group, then any
        // servers of the group, then normal servers; each step runs only when
        // ConnectionUtil.orNull gave null for the one before.
        if (recommendedServer.isEmpty()) {
            val usServers = servers?.filter { it.nation == "United States" }
                ?.let { ConnectionUtil.orNull(it) }
                ?.also { recommendedServer.addAll(it.take(maxServerCount + 1)) }
            if (usServers == null) {
                val groupServers = servers?.let { ConnectionUtil.orNull(it) }
                    ?.take(maxServerCount + 1)
                    ?.also { recommendedServer.addAll(it) }
                if (groupServers == null) {
                    allServers?.normalServers
                        ?.let { ConnectionUtil.orNull(it) }
                        ?.take(maxServerCount + 1)
                        ?.let { recommendedServer.addAll(it) }
                }
            }
        }
        return ConnectionUtil.orNull(recommendedServer)?.random()
    }

    /**
     * Returns MccListProvider.mccList on every path; the server list is loaded first, from the API
     * or else from the country config, before it is returned.
     */
    suspend fun getMccList(): HashMap<String, List<Int>> {
        var allServers: AllServers2? = SettingsStore.allServers
        if (allServers == null || SettingsStore.forceRefresh == true) {
            // api获取server
            val allServerVos = ConnectionUtil.apiGetAllServers(apiService, vpnRepository)
            if (AllServers2.isValid(allServerVos)) {
                allServers = allServerVos
            }
        }
        if (AllServers2.isValid(allServers)) {
            // API获取成功直接返回
            return MccListProvider.mccList
        }
        val countryConfig = DeviceStore.getInstance().countryConfig
        val decodeJS = withContext(NonCancellable) {
            Coder.decodeAsync(DeviceStore.getInstance().context, countryConfig.trim(), null).await()
        }
        withContext(NonCancellable) {
            allServers = SettingsStore.gson.fromJson<AllServers2>(
                decodeJS?.trim(),
                object : TypeToken<AllServers2>() {}.type
            )
        }
        return MccListProvider.mccList
    }

    /**
     * The given server itself, decoded, with no speed test (strategy 9).
     */
    suspend fun connectingAsync2(server: Server?, context: Context): Triple<Proxy?, CityWithOneServerVo, ServersList.Server>? =
        server?.let { connectingResultCoroutine(ServersList.Server(it.serverId, it.config, null, it.rating), context, it) }

    /**
     * Starts the server selection on the given dispatcher and returns its Deferred, also kept in
     * connectingJob. The previous job is cancelled and joined first, so two selections started
     * through this method never run at once. The result is null when no server is chosen.
     */
    suspend fun connectingAsync2(
        dispatcher: CoroutineDispatcher
    ): Deferred<Triple<Proxy, CityWithOneServerVo, ServersList.Server>?> {
        connectingJob?.cancelAndJoin()
        connectingJob = GlobalScope.async(dispatcher) {
            // Throws inside the job if no connection config is stored; the exception surfaces when
            // the Deferred is awaited.
            val config = SettingsStore.getConnectionConfig()!!
            val strategy = config.connectStrategy
            // Reset on every run, to 10 with the defaults (5 + 5); only strategy 3 uses it.
            serverBudget = maxServerCount + selectedCityServerCount
            val startTime = System.currentTimeMillis()
            var allServers: AllServers2? = SettingsStore.allServers
            if (allServers == null || SettingsStore.forceRefresh == true) {
                // api获取server
                val allServerVos = ConnectionUtil.apiGetAllServers(apiService, vpnRepository)
                VpnManager.debugger?.onEveryStepTimeConsumed("api get servers", System.currentTimeMillis() - startTime)
                if (AllServers2.isValid(allServerVos)) {
                    allServers = allServerVos
                } else {
                    // Records stage 100 when the API gave no valid list.
                    AnalysisScope.trackStage(100)
                }
            }
            if (!AllServers2.isValid(allServers)) {
                // fall back to the server list stored in the country config
                val countryConfig = DeviceStore.getInstance().countryConfig
                val decodeJS = withContext(NonCancellable) {
                    Coder.decodeAsync(DeviceStore.getInstance().context, countryConfig.trim(), null).await()
                }
                withContext(NonCancellable) {
                    allServers = SettingsStore.gson.fromJson<AllServers2>(
                        decodeJS?.trim(),
                        object : TypeToken<AllServers2>() {}.type
                    )
                }
            }
            // Stores whatever list was loaded here, including one parsed from the country config.
            SettingsStore.saveAllServers(allServers)
            AnalysisScope.reportServersTime(allServers?.time ?: 0L)
            val listMcc = MccListProvider.mccList
            var groupId = config.groupId
            val premium = config.isPremium || ConnectStrategy.onlyUsingPremiumServer(strategy)
            // Group -1 becomes 2 when premium is set or the strategy allows only premium servers;
            // -1 otherwise and 4 become 1.
            if (groupId == -1 && premium) {
                groupId = 2
            } else if (groupId == -1 || groupId == 4) {
                groupId = 1
            }
            val isFastestStrategy = config.connectStrategy == 10
            val candidateList = ConnectionUtil.getCandidateList(allServers, groupId, isFastestStrategy)
            // every known server that is not among the candidates
            val leftCandidateList = allServers?.normalServers
                ?.plus(allServers?.premiumServers ?: emptyList())
                ?.plus(allServers?.vipServers ?: emptyList())
                ?.filter { candidateList != null && !candidateList.contains(it) }
            // The branches are checked in order, so strategies 2, 10 and 1 ignore the configured
            // nation and city. Strategy 1 uses the MCC cities, else all candidate cities; the last
            // branch uses the MCC cities or nothing.
            val matchList: List<Int?> = when {
                strategy == 2 -> candidateList?.filter { it.nation == "United States" }
                    ?.map { it.cityId }
                    ?.distinct()
                    ?: emptyList()
                strategy == 10 -> candidateList?.map { it.cityId }?.distinct() ?: emptyList()
                strategy == 1 -> {
                    if (DeviceInfo.networkOperator == null) {
                        DeviceInfo.networkOperator = DeviceStore.getInstance().telephonyManager?.networkOperator
                    }
                    if (DeviceInfo.networkOperator == null) {
                        DeviceInfo.networkOperator = "100000"
                    }
                    val operator = DeviceInfo.networkOperator ?: "100000"
                    val mcc = if (operator != "100000" && !TextUtils.isEmpty(operator)) operator.substring(0, 3) else null
                    mcc?.let { listMcc[it] }?.let { ConnectionUtil.orNull(it) }
                        ?: candidateList?.map { it.cityId }
                        ?: emptyList()
                }
                // Nation codes are compared without regard to case.
                config.nationCode != null -> candidateList
                    ?.filter { it.abbreviation.equals(config.nationCode, true) }
                    ?.map { it.cityId }
                    ?.distinct()
                    ?: emptyList()
                config.cityId != null -> arrayListOf(config.cityId)
                else -> {
                    if (DeviceInfo.networkOperator == null) {
                        DeviceInfo.networkOperator = DeviceStore.getInstance().telephonyManager?.networkOperator
                    }
                    if (DeviceInfo.networkOperator == null) {
                        DeviceInfo.networkOperator = "100000"
                    }
                    val operator = DeviceInfo.networkOperator ?: "100000"
                    val mcc = if (operator != "100000" && !TextUtils.isEmpty(operator)) operator.substring(0, 3) else null
                    mcc?.let { listMcc[it] } ?: emptyList()
                }
            }
            val selectedServers = ArrayList<CityWithOneServerVo>()
            var fastest: Triple<Proxy, CityWithOneServerVo, ServersList.Server>? = null
            when (strategy) {
                1, 2, 4, 5, 6, 7, 8, 10 -> {
                    val cityIds = matchList.toMutableList()
                    // With no matching city, candidates whose lowercased name is in
                    // fastestCityNames are used, and stage 200 is recorded.
                    if (cityIds.isEmpty()) {
                        AnalysisScope.trackStage(200)
                        val fastestCityIds = candidateList
                            ?.filter { fastestCityNames.contains(it.cityName?.lowercase(Locale.ENGLISH)) }
                            ?.map { it.cityId }
                        cityIds.addAll(fastestCityIds ?: emptyList())
                    }
                    AnalysisScope.trackStrategy(
                        when (strategy) {
                            1, 5, 7 -> 1
                            2 -> 6
                            4 -> 4
                            6, 8 -> 5
                            10 -> 7
                            else -> 3
                        }
                    )
                    // Strategies 5 and 7 also add the configured city to the match.
                    if (strategy == 5 || strategy == 7) {
                        config.cityId?.let { cityIds.add(it) }
                    }
                    // Candidates in the matched cities are shuffled and added; only when nothing
                    // was added are the remaining servers outside the candidate list tried.
                    val added = candidateList
                        ?.filter { cityIds.distinct().contains(it.cityId) }
                        ?.shuffled()
                        ?.let { ConnectionUtil.orNull(it) }
                        ?.let { selectedServers.addAll(it) }
                    if (added == null && leftCandidateList != null) {
                        leftCandidateList
                            .filter { cityIds.distinct().contains(it.cityId) }
                            .shuffled()
                            .let { ConnectionUtil.orNull(it) }
                            ?.let { selectedServers.addAll(it) }
                    }
                }
                // Strategy 3 spends serverBudget in three steps. Example with budget 10: 5 servers
                // from the chosen city leave 5, then 5 / 2 = 2 from MCC cities leave 3, then up to
                // 3 United States servers. With only 3 servers in the city, 7 remain, so 3 come
                // from MCC cities and up to 4 from the United States.
                3 -> {
                    if (candidateList != null) {
                        candidateList.filter { config.cityId == it.cityId }
                            .shuffled()
                            .take(selectedCityServerCount)
                            .let { fromCity ->
                                serverBudget -= fromCity.size
                                selectedServers.addAll(fromCity)
                                if (serverBudget > 0) {
                                    ConnectionUtil.orNull(candidateList.filter { matchList.contains(it.cityId) }.shuffled())
                                        ?.take(serverBudget / 2)
                                        ?.let { fromMcc ->
                                            serverBudget -= fromMcc.size
                                            selectedServers.addAll(fromMcc)
                                        }
                                    ConnectionUtil.orNull(candidateList.filter { it.nation == "United States" })
                                        ?.shuffled()
                                        ?.take(serverBudget)
                                        ?.let { selectedServers.addAll(it) }
                                }
                            }
                    }
                    AnalysisScope.trackStrategy(0)
                }
                else -> {
                }
            }
            AnalysisScope.trackStage(600)
            // Caps the list passed on: 12 servers in general, 16 for strategy 10, and 1 + 5 + 5 =
            // 11 for strategy 3 with the defaults.
            val limit = if (strategy != 3) {
                if (strategy != 10) 12 else 16
            } else {
                1 + (maxServerCount + selectedCityServerCount)
            }
            val finalList = selectedServers.take(limit)
            if (fastest == null) {
                // Receives the capped list, the configured city only for strategy 3, and at most
                // two ads servers.
                fastest = ConnectionUtil.getFreeFastestCityServer2(
                    config,
                    connectingListener,
                    finalList,
                    if (strategy == 3) config.cityId else null,
                    allServers?.adsServers?.take(2) ?: emptyList()
                )
            }
            // When nothing was chosen, a new list is fetched in a separate coroutine that this job
            // does not wait for and that cancelling this job does not stop; it is saved only if
            // valid.
            if (fastest == null) {
                // refresh the stored server list in the background
                GlobalScope.launch(NonCancellable) {
                    val allServerVos = ConnectionUtil.apiGetAllServers(apiService, vpnRepository)
                    if (allServerVos != null && AllServers2.isValid(allServerVos)) {
                        SettingsStore.saveAllServers(allServerVos)
                    }
                }
            }
            fastest
        }
        return connectingJob!!
    }
}
