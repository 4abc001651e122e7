/*
 * Queues analytics log entries in a local database and uploads them from a background loop that
 * starts when the singleton is built and runs for the life of the process. Events such as the SDK
 * init count pass through ShouldLogCheck, are inserted by async jobs kept in pendingJobs, and the
 * loop joins up to ten of those jobs before sending a batch. Each row is encoded, sent with its
 * age in milliseconds, and deleted only after every upload for it succeeds. The connect,
 * disconnect and overview reporters are cached and rebuilt once they report themselves disabled,
 * and each one launches its own job against this repository.
 */
package analysis

import android.annotation.SuppressLint
import api2.LogConfigService
import com.google.gson.reflect.TypeToken
import com.miderex.sdk.Coder
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.db.AppDatabase
import com.miderex.sdk.db.entity.LogEntity
import com.miderex.sdk.exposed.VpnManager
import carrier.config.DeviceStore
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.network2.NetworkRepository
import app.location2.Injection
import app.location2.SettingsStore
import app.tracking.ConnectReporter
import app.tracking.ConnectionOverviewLogger
import tracking.DisconnectReporter
import tracking.ProxyState
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue

class AnalysisRepository(
    private val repository: NetworkRepository
) {
    /**
     * Kept as a Lazy rather than a delegate, so callers read apiService.value and the service is
     * resolved on the first upload.
     */
    internal val apiService = lazy {
        Injection.get(LogConfigService::class.java)
    }

    internal val database by lazy {
        AppDatabase.getInstance(DeviceStore.instance.context)
    }

    @Suppress("MayBeConstant")
    private val enabled = true

    /**
     * Backoff delays in seconds; the first idle pass moves the index to 1 (2 s), then 4, 8 and so
     * on up to 128 s, where it stays until work resets it to 0.
     */
    private val powerBase = arrayListOf(1, 2, 4, 8, 16, 32, 64, 128)
    /**
     * Insert jobs from the log methods; the loop drains at most ten per busy pass.
     */
    internal val pendingJobs = ConcurrentLinkedQueue<Job>()
    private var powerIndex = 0

    init {
        // the sampling config the checks read
        GlobalScope.launch(Dispatchers.IO) { PreloadJob(this@AnalysisRepository).run() }
        // NonCancellable keeps the loop alive, and because enabled is a constant true it never
        // exits.
        GlobalScope.launch(Dispatchers.IO + NonCancellable) {
            while (enabled) {
                var logs: List<LogEntity>?
                try {
                    // A failed read is treated the same as an empty batch.
                    logs = database.logDao().getLogs(10)
                } catch (e: Throwable) {
                    logs = null
                }
                // Date.time is epoch milliseconds whatever the time zone, so now is comparable
                // with log.time.
                var now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time

                // Nothing to upload (or the read failed) or not connected: wait with a growing delay
                if (logs.isNullOrEmpty() && pendingJobs.isEmpty() || repository.connectedData.value == false || VpnRepository.getInstance().stopRequested.get()) {
                    powerIndex = if (powerIndex >= powerBase.size - 1) powerBase.size - 1 else powerIndex + 1
                    val time = powerBase[powerIndex] * 1000
                    delay(time.toLong())
                } else {
                    powerIndex = 0
                    repeat(10) {
                        pendingJobs.poll()?.join()
                    }
                    if (logs != null) {
                        for (log in logs) {
                            // Refreshed for each row because every send waits 3 s first, which
                            // keeps the reported age (now - log.time) close to the actual send
                            // time.
                            now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time

                            val nimeIds = ArrayList<String>()
                            nimeIds.add(encode(log.block))

                            // The row stays in the database if any send fails, so the next busy
                            // pass retries it.
                            var successful = true
                            nimeIds.forEach {
                                delay(3000)
                                if (!upload(log.url, now - log.time, it))
                                    successful = false
                            }
                            if (successful) {
                                try {
                                    database.logDao().delete(log)
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    internal var deviceSampleValue = -1f

    private suspend fun encode(block: String): String {
        val context = DeviceStore.instance.context

        // Swaps + and / for - and _ and drops =, which gives the URL-safe Base64 alphabet.
        return Coder.encodeSync(context, block, "nimeid", true).replace("+", "-")
            .replace("/", "_").replace("=", "")
    }

    private suspend fun upload(url: String?, time: Long, nimeId: String): Boolean {
        return try {
            // requireNotNull throws an IllegalArgumentException with exactly this message, and the
            // catch below matches on that text.
            val response = apiService.value.sendLog(requireNotNull(url) { "@Url parameter is null" }, time, nimeId)
            // Only a successful response counts as delivered; a null response counts as a failure.
            response?.isSuccessful == true
        } catch (e: Exception) {
            // A missing @Url means there is nowhere to send to; the log counts as handled
            e is IllegalArgumentException && e.message?.contains("@Url parameter is null") == true
        }
    }

    /**
     * Runs the sampling check on the IO dispatcher.
     */
    private suspend fun shouldLogOnIo(key: String): Boolean =
        withContext(Dispatchers.IO) {
            ShouldLogCheck(this@AnalysisRepository, key).shouldLog()
        }

    suspend fun logSdkInitCount() {
        val key = "sdkInitCount"
        if (!shouldLogOnIo(key))
            return
        // The insert runs on its own, so this method returns before the row is written. Queuing
        // the job lets the upload loop join it later.
        val job: Deferred<Unit> = GlobalScope.async {
            val map = hashMapOf<String, Any>("v" to VpnManager.versionCode)
            val block = SettingsStore.gson.toJson(map, object : TypeToken<HashMap<String, Any>>() {}.type)
            database.logDao().insert(LogEntity(key, block))
        }
        pendingJobs += job
    }

    internal var disconnectLogger: DisconnectReporter? = null

    internal var connectStartLogger: ConnectReporter? = null

    internal var connectionOverviewLogger: ConnectionOverviewLogger? = null

    fun getConnectStartLogger(): ConnectReporter {
        // A reporter that has disabled itself is dropped and a new one is built. A null or
        // still-enabled reporter is reused.
        if (connectStartLogger?.enabled == false) {
            connectStartLogger = null
        }
        return connectStartLogger ?: ConnectReporter { key ->
            GlobalScope.launch {
                LogConnectStartJob(this@AnalysisRepository, key).run()
            }
        }.also {
            connectStartLogger = it
        }
    }

    fun getDisconnectLogger(): DisconnectReporter {
        if (disconnectLogger?.enabled == false) {
            disconnectLogger = null
        }
        return disconnectLogger ?: DisconnectReporter { key ->
            GlobalScope.launch {
                DisconnectJob(this@AnalysisRepository, key).run()
            }
        }.also {
            disconnectLogger = it
        }
    }

    internal var proxyState: ProxyState? = null

    fun getConnectionOverviewLogger(): ConnectionOverviewLogger {
        // Same rule as the other getters: a null reporter counts as enabled, so nothing is
        // dropped.
        if (!(connectionOverviewLogger?.enabled ?: true)) {
            connectionOverviewLogger = null
        }
        return connectionOverviewLogger ?: ConnectionOverviewLogger { key ->
            GlobalScope.launch {
                ConnectionOverviewJob(this@AnalysisRepository, key).run()
            }
        }.also {
            connectionOverviewLogger = it
        }
    }

    fun shouldLog(type: String) = ShouldLogCheck(this, type).shouldLog()

    // The names StartVpnServiceCoroutine uses
    internal val trafficLogHolder get() = proxyState
    internal val overviewLogger get() = connectionOverviewLogger

    /**
     * Built once and cached. Its callback clears the field, so the next call builds a fresh state.
     * Mode is 0 under global proxy and 1 otherwise.
     */
    fun getProxyState() = (proxyState ?: ProxyState { proxyState = null }.also { it ->
        val isGlobalProxy = VpnManager.isGlobalProxy()
        it.trafficLog.mode = if (isGlobalProxy) {
            0
        } else {
            1
        }
        proxyState = it
    })

    companion object {
        private val tag = AnalysisRepository::class.java.simpleName

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AnalysisRepository? = null
        // Double-checked locking. @Volatile makes the assigned instance visible to threads that
        // skip the lock.
        fun getInstance() = instance ?: synchronized(AnalysisRepository::class.java) {
            instance ?: AnalysisRepository(NetworkRepository.getInstance()).also { instance = it }
        }

        // Same result as getInstance.
        fun obtain() = getInstance()
    }

}
