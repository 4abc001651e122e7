/*
 * Buffers analytics events as rows in a local database table and uploads them from one background
 * loop. Most logging methods insert a LogEntity of a given type, either from a coroutine launched
 * on MemoryDataProvider.executorDispatcher or as a Deferred job placed in the shared jobs queue.
 * The loop started in init awaits up to ten of those jobs per round and reads up to ten stored
 * rows. It encodes each row's body, posts it to the row's URL through RequestService and deletes
 * the row once it is sent. When there is nothing to send or sending is held back, the loop sleeps
 * for a growing interval. getInstance keeps one instance per process, and creating that instance
 * starts the loop.
 */
package app.analysis

import android.content.Context
import app.data.MemoryDataProvider
import app.analysis.AppDatabaseProvider
import app.home.MangoRepository
import app.net.NetworkRepository
import api.RequestService
import app.analysis.ServiceProvider
import app.network.LocationStore
import app.util.SignUtil
import com.google.gson.reflect.TypeToken
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.analysis.model.LogConfig
import com.miderex.mangovpn.datasource.db.AppDatabase
import com.miderex.mangovpn.datasource.db.entity.LogEntity
import com.miderex.mangovpn.home.model.AppInfo
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A singleton reached through getInstance. Its constructor starts the upload loop, so the first
 * getInstance call is also what starts uploading.
 */
class AnalysisRepository private constructor(
    private val networkRepository: NetworkRepository

) {
    /**
     * Condition of the upload loop. Nothing in this class sets it to false, so the loop runs as
     * long as this is true.
     */
    private var enabled = true
    /**
     * Backoff steps in seconds. The loop indexes them with current, so the longest idle wait is
     * the last entry, 64 s.
     */
    private val powerBase = arrayListOf<Int>(1, 2, 4, 8, 16, 32, 64)
    /**
     * Index into powerBase for the next idle wait. It is reset to 0 after every round that does
     * upload.
     */
    private var current = 0
    /**
     * Pending async inserts from the ad, channel, app-list and similar loggers. The upload loop
     * drains them so that those inserts finish before later rounds read the table. Concurrent
     * because callers on any thread add while the loop polls.
     */
    private val jobs = ConcurrentLinkedQueue<Deferred<Unit>>()
    /**
     * Built on first use, which happens inside apiUploadLog on the IO loop.
     */
    private val service: RequestService by lazy { ServiceProvider() }
    /**
     * Built on first use. The first touch is normally the getLogs call in the init loop.
     */
    private val db: AppDatabase by lazy { AppDatabaseProvider() }

    init {
        // IO dispatcher because every step below does database or network work.
        GlobalScope.launch(Dispatchers.IO + NonCancellable) {
            while (enabled) {
                // Date.getTime() is epoch milliseconds whatever the zone, so this equals the
                // current wall-clock time in ms.
                var currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
                // Fetched before the queued jobs are awaited, so rows those jobs insert are picked
                // up on the next round.
                val oldLogs = db.logDao().getLogs(10)
                // Operator precedence groups this as (no logs, or none counted since now) AND no
                // queued jobs, OR the device is offline, OR the device is banned (isVpnFiltered() false).
                // Any one of the last two backs off even with logs pending; a null state does not.
                if (((oldLogs?.isEmpty() == true) || db.logDao()
                        .countSince(currentTime) == 0) && jobs.isEmpty() || networkRepository.connectedLive.value == false || MangoRepository.getInstance()
                        .isVpnFiltered().not()
                ) {
                    // Wait longer each time there is nothing to upload, capped at the last step
                    current = if (current >= powerBase.size - 1) powerBase.size - 1 else current + 1
                    // Successive idle rounds wait 2, 4, 8, 16, 32, 64, 64 … seconds. The first
                    // wait is 2 s because current is raised before indexing.
                    delay(1000L * powerBase[current])
                    continue
                }
                // Back to 0 so that the next idle stretch starts again at a 2 s wait.
                current = 0
                // At most ten jobs per round. poll returns null when the queue is empty, which
                // skips the await. Any further jobs wait for later rounds.
                for (i in 0 until 10) {
                    jobs.poll()?.await()
                }
                // With no row list there is nothing to send, so the loop goes straight to the next
                // round after draining jobs.
                if (oldLogs == null) continue
                for (log in oldLogs) {
                    // Re-read for each row, because earlier rows spent at least 3 s per block in
                    // delays. The elapsed value sent below measures from the row's time to this
                    // moment.
                    currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
                    val count = db.logDao().countSince(currentTime)
                    // An allApps row is left in the table, not deleted, when countSince reports
                    // zero. It is then offered again on later rounds.
                    if (log.type == "allApps" && count == 0) continue
                    val blocks = ArrayList<String>()
                    if (log.type != "allApps" && log.type != "globalProxyList") {
                        // Other types go out as a single encoded block holding the whole stored
                        // body.
                        blocks.add(encodeLog(log.block))
                    } else {
                        // List logs are uploaded in chunks of 30 entries
                        val rows: List<List<String>> = MemoryDataProvider.gson.fromJson(
                            log.block,
                            object : TypeToken<List<List<String>>>() {}.type
                        )
                        // Groups row indexes by index / 30. For example, 65 app pairs give groups
                        // 0, 1 and 2 with 30, 30 and 5 pairs, each re-serialised as its own JSON
                        // array. An empty stored list gives no blocks, so success stays true and
                        // the row is deleted without any upload.
                        val chunks = rows.withIndex().groupBy { it.index / 30 }.map { entry ->
                            MemoryDataProvider.gson.toJson(entry.value.map { it.value })
                        }
                        // Each chunk is encoded on its own, so the server receives several
                        // independent payloads for one row.
                        blocks.addAll(chunks.map { s -> encodeLog(s) })
                    }
                    // Becomes false if any block fails. The remaining blocks are still sent, and a
                    // kept row resends all of its blocks, including ones that already went
                    // through.
                    var success = true
                    for (block in blocks) {
                        // Spaces requests out, so a row with three blocks takes at least 9 s.
                        delay(3000L)
                        // currentTime - log.time is the row's age in ms at send time.
                        if (!apiUploadLog(log.url, currentTime - log.time, block)) {
                            success = false
                        }
                    }
                    // Kochava and pangle logs are removed even if the upload failed
                    if (success || log.url?.contains("/koch") == true || log.url?.contains("/csjdsp") == true) {
                        // Deleting after the loop over blocks means a row is removed only once all
                        // its blocks have been tried.
                        db.logDao().delete(log)
                    }
                }
            }
        }
    }

    /**
     * A null running value is stored as 0. Like the other short loggers, this inserts directly on
     * the executor dispatcher and is not queued in jobs, so the upload loop does not await it.
     */
    fun logSubmit(submitStr: String, running: Int?) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("submit", running ?: 0, 0, 0, submitStr)
        }
    }

    fun logLaunch(type: Int, num: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("launch", type, 0, num, null)
        }
    }

    /**
     * col2 is widened to Long for the second numeric slot, and code defaults to 1.
     */
    fun logDetail(type: Int, col2: Int, str3: String? = null, code: Int = 1) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("detail", type, col2.toLong(), code, str3)
        }
    }

    fun logNetwork(status: Int, wifi: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("network", status, wifi.toLong(), 0, null)
        }
    }

    fun logDevice(dev: Int?) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("device", dev ?: 0, 0, 0, null)
        }
    }

    fun logStep(step: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("step", step, 0, 0, null)
        }
    }

    fun logConnect(conn: Int?, c: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("connect", conn ?: 0, 0, c, null)
        }
    }

    fun logPing(ping: Int?) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("ping", ping ?: 0, 0, 0, null)
        }
    }

    fun logServer(serverNum: Int?) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("server", serverNum ?: 0, 0, 0, null)
        }
    }

    fun logStatus(status: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("status", status, 0, 0, null)
        }
    }

    fun logRetry(retry: Int?) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("retry", retry ?: 0, 0, 0, null)
        }
    }

    /**
     * region fills the text slot of the entry, the only free-text argument here.
     */
    fun logRegion(countryCode: Int, duration: Long, count: Int, region: String) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("region", countryCode, duration, count, region)
        }
    }

    /**
     * A null appInfo logs nothing. Otherwise its toString() is the stored text.
     */
    fun logAppInfo(appInfo: AppInfo?) {
        if (appInfo == null) return
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("appInfo", 0, 0, 0, appInfo.toString())
        }
    }

    /**
     * Stores installed-app data as [[key, value.toString()], …]. For example {"a": 3} becomes
     * [["a","3"]], the List<List<String>> shape that the upload loop parses and chunks.
     */
    fun logAllApps(appList: HashMap<String, Any>?) {
        if (appList == null) return
        jobs.add(GlobalScope.async {
            // The table's mode picks the insert path: mode 1 hands the raw JSON to insertJson,
            // while any other value stores an ordinary allApps row.
            val mode = db.logDao().getMode()

            val list = ArrayList<List<String>>(appList.size)
            for ((key, value) in appList) {
                list.add(arrayListOf(key, value.toString()))
            }
            val body = MemoryDataProvider.gson.toJson(list)
            if (mode == 1) {
                db.logDao().insertJson(body)
            } else {
                db.logDao().insert(LogEntity("allApps", body))
            }
        })
    }

    fun logEvent(eventName: String) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry(eventName, 0, 0, 0, null)
        }
    }

    fun logSource(source: String) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("source", 0, 0, 0, source)
        }
    }

    fun logEntrySource(source: String) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("entrySource", 0, 0, 0, source)
        }
    }

    /**
     * A Pangle init failure (message and code) goes out as the pangle_init_error event.
     */
    fun logCount(eventName: String, count: Int) {
        // Hands the name and count to PangleInitErrorLogger instead of writing a LogEntity row
        // here.
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            PangleInitErrorLogger.log(eventName, count)
        }
    }

    fun logEventParam(eventName: String, name: String, value: String) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            // The stored text is a one-entry JSON object, for example name "src" and value "menu"
            // give {"src":"menu"}.
            logLaunchEntry(eventName, 0, 0, 0, toJson(hashMapOf<String, Any>(name to value)))
        }
    }

    fun logToggle(add: Boolean, app: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            // Stored under type "add", with add mapped to 1 or 0.
            logLaunchEntry("add", if (add) 1 else 0, 0, app, null)
        }
    }

    fun logSourceName(eventName: String?) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("sourceName", 0, 0, 0, eventName)
        }
    }

    fun logLabelValue(label: String?, value: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("label", value, 0, 0, label)
        }
    }

    fun logStart() {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("start", 0, 0, 0, null)
        }
    }

    fun logFinish(count: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("finish", 0, 0, 0, null)
        }
    }

    fun logCode(count: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("code", count, 0, 0, null)
        }
    }

    fun logFlush() {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            logLaunchEntry("flush", 0, 0, 0, null)
        }
    }

    fun logCity(cityName: String, city: Int, count: Int) {
        GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            // city is passed both as the first and the third numeric value, and count as the
            // second.
            logLaunchEntry("city", city, count.toLong(), city, cityName)
        }
    }

    /**
     * Skipped entirely unless isLogEnabled allows uploadKochava for the current nation id.
     */
    fun logKochavaChannel(kochava: String, subChannel: String, timestamp: Long) {
        if (!isLogEnabled("uploadKochava")) {
            return
        }
        jobs.add(GlobalScope.async {
            val logDao = db.logDao()
            // gaid falls back to an empty string when no advertising id is cached. sign is
            // SignUtil.digest of the device id followed by the current time in ms, so it changes
            // with every call.
            logDao.insert(
                LogEntity(
                    "uploadKochava", toJson(
                        hashMapOf<String, Any>(
                            "gaid" to (LocationStore.advertisingId
                                ?: ""), "ch" to kochava,
                            "ts" to timestamp, "subch" to subChannel,
                            "sign" to SignUtil.digest(
                                LocationStore.deviceId + System.currentTimeMillis()
                            )
                        )
                    )
                )
            )
        })
    }

    // 日志上报
    suspend fun apiUploadLog(url: String?, elapsed: Long, data: String?): Boolean {
        // Any exception counts as a failed upload, so the caller keeps the row unless its URL
        // matches one of the always-delete paths.
        // A type with no upload path has nowhere to go; as in the SDK's uploader it counts as sent,
        // so such rows leave the table instead of filling every batch.
        if (url == null) return true
        return try {
            // A null data value makes !! throw, and the catch below turns that into false.
            val response = service.submitBlock(url, elapsed, data!!)
            // Counts as sent only with a non-null response that reports isSuccessful.
            response != null && response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Passes the text through MemoryDataProvider.AesEncryptor.encrypt with the application
     * context. It then maps '+' to '-' and '/' to '_' and drops '=', so the result carries none of
     * those three characters.
     */
    suspend fun encodeLog(text: String?): String {
        val context: Context = AppApplication.getContext()
        val encrypted = MemoryDataProvider.AesEncryptor.encrypt(context, text, "nimeid", true)
        return encrypted.replace("+", "-").replace("/", "_").replace("=", "")
    }

    fun logAdmobShow(adid: String?) {
        // Checked on the calling thread. The server and country code below are read later, when
        // the async block runs, not at call time.
        if (!isLogEnabled("admobShow")) return
        jobs.add(GlobalScope.async {
            // A null selected server gives country "", city 0 and ip "".
            val server = MemoryDataProvider.selectedServer
            val logDao = db.logDao()
            logDao.insert(
                LogEntity(
                    "admobShow",
                    toJson(
                        hashMapOf<String, Any>(
                            "gaid" to (LocationStore.advertisingId ?: ""),
                            "subch" to (MemoryDataProvider.cachedCountryCode ?: ""), "adid" to (adid ?: ""),
                            "conn" to MangoRepository.getInstance().isConnected(),
                            "country" to (server?.abbreviation ?: ""),
                            "city" to (server?.cityId ?: 0), "ip" to (server?.serverId ?: ""),

                            "sign" to SignUtil.digest(
                                LocationStore.deviceId + System.currentTimeMillis()
                            )
                        )
                    )
                )
            )
        })
    }

    /**
     * Same field set as the AdMob show row, built with put calls and stored under type pangleShow.
     */
    fun logPangleAdShow(adid: String?) {
        if (!isLogEnabled("pangleShow")) return
        jobs.add(GlobalScope.async {
            val selectedServer: Server? = MemoryDataProvider.selectedServer
            db.logDao().insert(LogEntity("pangleShow", toJson(hashMapOf<String, Any>().apply {
                put("gaid", LocationStore.advertisingId ?: "")
                put("subch", MemoryDataProvider.cachedCountryCode ?: "")
                put("adid", adid ?: "")
                put("conn", MangoRepository.getInstance().isConnected())
                put("country", selectedServer?.abbreviation ?: "")
                put("city", selectedServer?.cityId ?: 0)
                put("ip", selectedServer?.serverId ?: "")
                put(
                    "sign",
                    SignUtil.digest(LocationStore.deviceId + System.currentTimeMillis())
                )
            })))
        })
    }

    /**
     * Same as logPangleAdShow except for the stored type, pangleClick.
     */
    fun logPangleAdClick(adid: String?) {
        if (!isLogEnabled("pangleClick")) return
        jobs.add(GlobalScope.async {
            val selectedServer: Server? = MemoryDataProvider.selectedServer
            db.logDao().insert(LogEntity("pangleClick", toJson(hashMapOf<String, Any>().apply {
                put("gaid", LocationStore.advertisingId ?: "")
                put("subch", MemoryDataProvider.cachedCountryCode ?: "")
                put("adid", adid ?: "")
                put("conn", MangoRepository.getInstance().isConnected())
                put("country", selectedServer?.abbreviation ?: "")
                put("city", selectedServer?.cityId ?: 0)
                put("ip", selectedServer?.serverId ?: "")
                put(
                    "sign",
                    SignUtil.digest(LocationStore.deviceId + System.currentTimeMillis())
                )
            })))
        })
    }

    /**
     * Inserts without consulting isLogEnabled. Missing ids become -1 or "", and camp is always an
     * empty string.
     */
    fun logHarbourAdsShow(aid: Int?, sid: String?, uid: Int?, crt: Int?) {
        val deferred: Deferred<Unit> = GlobalScope.async {
            db.logDao().insert(
                LogEntity(
                    "showHarbourAds",
                    toJson(
                        hashMapOf<String, Any>().apply {
                            put("aid", aid ?: -1)
                            put("sid", sid ?: "")
                            put("camp", "")
                            put("uid", uid ?: -1)
                            put("crt", crt ?: -1)
                        }
                    )
                )
            )
        }
        // The async insert is already running by the time this prints and the job is queued.
        println("MyAnalysis show aid:$aid ,sid:$sid ,uid:$uid ,crt:$crt")
        jobs.add(deferred)
    }

    /**
     * Mirrors logHarbourAdsShow under type harbourAdsClick, with the same -1 and "" defaults.
     */
    fun logHarbourAdsClick(aid: Int?, sid: String?, uid: Int?, crt: Int?) {
        val deferred: Deferred<Unit> = GlobalScope.async {
            db.logDao().insert(
                LogEntity(
                    "harbourAdsClick",
                    toJson(
                        hashMapOf<String, Any>().apply {
                            put("aid", aid ?: -1)
                            put("sid", sid ?: "")
                            put("camp", "")
                            put("uid", uid ?: -1)
                            put("crt", crt ?: -1)
                        }
                    )
                )
            )
        }
        println("MyAnalysis click aid:$aid ,sid:$sid ,uid:$uid ,crt:$crt")
        jobs.add(deferred)
    }

    fun logAdmobClick(adid: String?) {
        if (!isLogEnabled("admobClick")) return
        jobs.add(GlobalScope.async {
            val server = MemoryDataProvider.selectedServer
            val logDao = db.logDao()
            logDao.insert(
                LogEntity(
                    "admobClick",
                    toJson(
                        hashMapOf<String, Any>(
                            "gaid" to (LocationStore.advertisingId ?: ""),
                            "subch" to (MemoryDataProvider.cachedCountryCode ?: ""), "adid" to (adid ?: ""),
                            "conn" to MangoRepository.getInstance().isConnected(),
                            "country" to (server?.abbreviation ?: ""),
                            "city" to (server?.cityId ?: 0), "ip" to (server?.serverId ?: ""),
                            "sign" to SignUtil.digest(
                                LocationStore.deviceId + System.currentTimeMillis()
                            )
                        )
                    )
                )
            )
        })
    }

    /**
     * Inserts without consulting isLogEnabled.
     */
    fun logQuickLaunch(
        appName: String,
        packageName: String,
        wifi: Boolean,
        connect: Boolean,
        reconnect: Boolean,
    ) {
        jobs.add(GlobalScope.async {
            val logDao = db.logDao()
            logDao.insert(
                LogEntity(
                    "quickLaunch",
                    toJson(
                        hashMapOf<String, Any>().apply {
                            put("a", appName)
                            put("p", packageName)
                            // u is 0 on Wi-Fi, while s and r are 1 when true. For example, wifi,
                            // connect and no reconnect give {"u":0,"s":1,"r":0}.
                            put("u", if (wifi) 0 else 1)
                            put("s", if (connect) 1 else 0)
                            put("r", if (reconnect) 1 else 0)
                        }
                    )
                )
            )
        })
    }

    /**
     * Booleans are stored as 1 or 0 under f and a, and mode goes under v.
     */
    fun logUpgrade(mode: Int, success: Int, reason: Boolean, last: Boolean) {
        jobs.add(GlobalScope.async {
            val logDao = db.logDao()
            logDao.insert(
                LogEntity(
                    "upgrade",
                    toJson(
                        hashMapOf<String, Any>().apply {
                            put("v", mode)
                            put("s", success)
                            put("f", if (reason) 1 else 0)
                            put("a", if (last) 1 else 0)
                        }
                    )
                )
            )
        })
    }

    /**
     * The channel row carries the cached host as ch and the cached country code as subch, each ""
     * when absent.
     */
    fun logChannel(flag: Int) {
        if (!isLogEnabled("uploadChannel")) return
        jobs.add(GlobalScope.async {
            db.logDao().insert(
                LogEntity(
                    "uploadChannel", toJson(
                        hashMapOf<String, Any>(
                            "type" to flag,
                            "ch" to (MemoryDataProvider.cachedHost ?: ""),
                            "subch" to (MemoryDataProvider.cachedCountryCode ?: ""),
                            "sign" to SignUtil.digest(LocationStore.deviceId + System.currentTimeMillis())
                        )
                    )
                )
            )
        })
    }

    /**
     * Every missing value becomes -1, and p is stored under the key pt.
     */
    fun logUserRate(
        c: Int?,
        v: Int?,
        p: Int?,
        d: Long?,
        r: Int?,
    ) {
        jobs.add(GlobalScope.async {
            val logDao = db.logDao()
            logDao.insert(
                LogEntity(
                    "usageRating",
                    toJson(
                        hashMapOf<String, Any>().apply {
                            put("c", c ?: -1)
                            put("v", v ?: -1)
                            put("d", d ?: -1L)
                            put("r", r ?: -1)
                            put("pt", p ?: -1)
                        }
                    )
                )
            )
        })
    }

    /**
     * g is 1 when on is false. For example, turning it off with 12 entries stores {"g":1,"c":12}.
     */
    fun logGlobalProxyChange(on: Boolean, count: Int) {
        jobs.add(GlobalScope.async {
            db.logDao().insert(
                LogEntity(
                    "globalProxyChange", toJson(
                        hashMapOf<String, Any>(
                            "g" to if (!on) 1 else 0,
                            "c" to count
                        )
                    )
                )
            )
        })
    }

    /**
     * Uses the same pair-list shape as logAllApps, so the upload loop also splits it into 30-entry
     * chunks. It always uses the plain insert path.
     */
    fun logGlobalProxyList(appList: HashMap<String, Any>?) {
        if (appList == null) return
        jobs.add(GlobalScope.async {
            val list = ArrayList<List<String>>(appList.size)
            for ((key, value) in appList) {
                list.add(arrayListOf(key, value.toString()))
            }
            val body = MemoryDataProvider.gson.toJson(list)
            db.logDao().insert(LogEntity("globalProxyList", body))
        })
    }

    /**
     * The row keeps only the type and the text argument, with null stored as an empty string.
     */
    private fun logLaunchEntry(type: String, value1: Int, value2: Long, value3: Int, value4: String?) {
        db.logDao().insert(LogEntity(type, value4 ?: ""))
    }

    /**
     * Serialises through Gson with an explicit HashMap<String, Any> type, so Int, Long, Boolean
     * and String values keep their JSON kinds.
     */
    fun toJson(map: HashMap<String, Any>?): String {
        return MemoryDataProvider.gson.toJson(map, object : TypeToken<HashMap<String, Any>>() {}.type)
    }

    // Firebase events and the Harbour ad rows, under the names the callers use
    fun logEventName(event: String) = firebaseLogClickEvent(event)
    /**
     * Calls the same function as logEventWithValue. The names differ, but both pass their Int as
     * the second argument.
     */
    fun logEventValue(event: String, source: Int) = firebaseLogClickEventWithSource(event, source)
    fun logEventWithValue(event: String, value: Int) = firebaseLogClickEventWithSource(event, value)
    fun logNamedValue(event: String, key: String, value: String) = firebaseLogClickEventWithParam(event, key, value)
    fun logAdShown(scene: Int?) = firebaseLogAdsRewardedShow(scene)
    fun logRewardedReady(contentType: Int?, source: Int) {
        // Runs the continuation on a new GlobalScope coroutine, invoking it with null.
        GlobalScope.launch { LogRewardedNotificationClickContinuation(contentType, source)(null) }
    }
    fun logRewardedEarned(contentType: Int?) {
        GlobalScope.launch { LogRewardedNotificationClickConnectContinuation(contentType)(null) }
    }
    /**
     * Only scene and adsType are forwarded. The call passes null and 0 for the last two arguments.
     */
    fun trackAdEvent(scene: Int, adsType: Int, adId: String?) = firebaseLogShowAdsEvent(scene, adsType, null, 0)
    fun reportAdShow(aid: Int?, sid: String?, uid: Int?, crt: Int?) = logHarbourAdsShow(aid, sid, uid, crt)
    fun reportAdClick(aid: Int?, sid: String?, uid: Int?, crt: Int?) = logHarbourAdsClick(aid, sid, uid, crt)

    /**
     * Returns true when the cached nation id is below the config's threshold for the type. With
     * threshold 5, nation id 3 passes and 5 does not. No config means false. An unknown type gets
     * threshold 0, so with the default nation id 0 it is off. In this class it is checked by the
     * Kochava, AdMob, Pangle and channel loggers.
     */
    fun isLogEnabled(type: String?): Boolean {
        val config: LogConfig = MemoryDataProvider.logConfigValue ?: return false
        // A missing nation id counts as 0.
        val nationId = MemoryDataProvider.cachedNationId ?: 0
        val threshold = when (type) {
            "speedTest" -> config.speedTest
            "globalProxyList" -> config.proxyList
            "realtimeTraffic" -> config.traffic
            "pangleShow" -> config.csjdsp
            "allApps" -> config.installed
            "apiCall" -> config.api
            "serversPing" -> config.delay
            "admobPurchase" -> config.pruc
            "upgrade" -> config.upgrade
            "quickLaunch" -> config.quickLaunch
            "hosts" -> config.accessHosts
            "admobShow" -> config.addsp
            "showHarbourAds" -> config.adDisplay
            "userViews" -> config.view
            "checkConnection" -> config.checkConnection
            "disconnect" -> config.disconnect
            "uploadKochava" -> config.koch
            "usageRating" -> config.rate
            "pangleClick" -> config.csjclk
            "harbourAdsClick" -> config.adClick
            "admobClick" -> config.adclk
            "connOverview" -> config.connection
            "uploadChannel" -> config.attr
            "globalProxyChange" -> config.proxyChange
            "singleConnection" -> config.singleConnection
            else -> 0
        }
        return nationId < threshold
    }

    companion object {
        private var sInstance: AnalysisRepository? = null
        private val printTag: String = AnalysisRepository::class.java.simpleName

        /**
         * Double-checked creation. Once the object exists, reads skip the lock, and only the first
         * thread to enter the lock constructs it.
         */
        fun getInstance(): AnalysisRepository {
            return sInstance ?: synchronized(AnalysisRepository::class.java) {
                sInstance ?: AnalysisRepository(
                    NetworkRepository.getInstance()
                ).also {
                    sInstance = it
                }
            }
        }

        // The accessor names the callers use
        @get:JvmName("getInstanceValue")
        val instance: AnalysisRepository get() = getInstance()
        /**
         * Kotlin allows a function and a property both named instance. All three accessors return
         * the same object.
         */
        fun instance() = getInstance()
        /**
         * Returns the companion object itself.
         */
        val companion get() = this

        /**
         * Returns the class's simple name, AnalysisRepository.
         */
        fun printTag(): String {
            return printTag
        }
    }
}
