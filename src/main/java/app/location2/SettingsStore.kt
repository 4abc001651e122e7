/*
 * Holds settings for the whole process in one object. Each getter loads its value from DeviceStore
 * preferences on first use and caches it in a private field. Each setter or save method updates
 * that field and writes the preferences back with apply. The server list and its save time are
 * stored under keys picked by useV3Keys, and isAllServersCacheStale compares that time with the
 * clock to decide whether the list must be fetched again. Defaults apply when nothing is stored:
 * mode 100, a built ConnectionConfig, and a LogConfig chosen by ServerConfig.serverType.
 */
package app.location2

import android.os.HandlerThread
import carrier.config.DeviceStore
import carrier.config.ServerConfig
import com.google.gson.Gson
import com.miderex.sdk.MyGsonFactory
import com.miderex.sdk.analysis.model.LogConfig
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.model.AllServers2
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object SettingsStore {

    private var cachedAllServers: AllServers2? = null
    private var cachedAllServersUpdateTime: Long? = null
    /**
     * Holds the last staleness verdict, which isAllServersCacheStale clears before each
     * computation.
     */
    private var allServersExpired: Boolean? = null
    private var connectionConfig: ConnectionConfig? = null
    private var proxyHostMode: Int? = null
    var logConfig: LogConfig? = null

    var initialized = false
    /**
     * Picks the allServers3 and cacheAllServersUpdateTime3 keys instead of the 2 keys, but values
     * already cached are not reloaded when it changes.
     */
    var useV3Keys = false

    var cacheEnabled = true
    /**
     * This single-thread executor is built on the first getDispatcher call, so work sent through
     * it runs one task at a time.
     */
    private val dispatcherLazy = lazy { Executors.newSingleThreadExecutor().asCoroutineDispatcher() }
    private val dispatchThread by lazy { HandlerThread("dd").apply { start() } }
    private val gsonLazy = lazy { MyGsonFactory.gson }


    /**
     * The value -1 marks the count as not yet loaded. The first read replaces it with the stored
     * count, or 1 if none is stored, and each write is persisted with apply.
     */
    var connectCount = -1
        get() {
            if (field == -1) {
                field = DeviceStore.getInstance().prefs.getInt("ConnectCount", 1)
            }
            return field
        }
        set(value) {
            field = value
            DeviceStore.getInstance().prefs.edit().putInt("ConnectCount", value).apply()
        }

    @get:JvmName("instanceValue")
    val instance get() = this

    @JvmStatic
    fun getInstance() = this

    fun json(): Gson = gson

    @get:JvmName("allServersValue")
    val allServers: AllServers2? get() = getAllServers()

    /**
     * A cached list older than 30 minutes is fetched again.
     */
    val forceRefresh: Boolean? get() = isAllServersCacheStale

    fun getProxyHostMode(): Int? {
        return if (SettingsStore.proxyHostMode == null) {
            // The first call caches the stored mode, or 100 when none is stored, so later calls
            // return the cached value and never null.
            SettingsStore.proxyHostMode = DeviceStore.getInstance().prefs.getInt("getProxyHostMode", 100)
            SettingsStore.proxyHostMode
        } else {
            SettingsStore.proxyHostMode
        }
    }

    fun getConnectionConfig(): ConnectionConfig? {
        if (SettingsStore.connectionConfig == null) {
            // With no stored string the JSON is null and Gson yields null, which leads to the
            // fallback below.
            connectionConfig = gson.fromJson(
                DeviceStore.getInstance().prefs.getString("currentConnectionConfig", null),
                ConnectionConfigType().type
            )
        }

        return if (SettingsStore.connectionConfig == null) {
            // The fallback built from Builder(1) is cached in memory only and reaches preferences
            // only through setConnectionConfig, so the method never returns null.
            ConnectionConfig.Builder(1).build().also { SettingsStore.connectionConfig = it }
        } else {
            SettingsStore.connectionConfig
        }
    }

    fun getAllServers(): AllServers2? {
        val key = if (SettingsStore.useV3Keys) "allServers3" else "allServers2"
        if (SettingsStore.cachedAllServers == null) {
            val str = DeviceStore.getInstance().prefs.getString(key, null)
            // When no list is stored the cache stays null, so each call reads preferences again
            // until saveAllServers runs.
            SettingsStore.cachedAllServers = if (str != null) {
                gson.fromJson(str, AllServers2TypeToken().type)
            } else {
                null
            }
            return cachedAllServers
        }

        return cachedAllServers
    }

    fun getAllServersUpdateTime(): Long? {
        if (SettingsStore.cachedAllServersUpdateTime == null) {
            // A missing time reads as 0, which isAllServersCacheStale treats as stale, and once
            // loaded the value is not read from preferences again.
            SettingsStore.cachedAllServersUpdateTime = DeviceStore.getInstance().prefs.getLong(
                if (SettingsStore.useV3Keys) "cacheAllServersUpdateTime3" else "cacheAllServersUpdateTime2",
                0L
            )
            return cachedAllServersUpdateTime
        }
        return cachedAllServersUpdateTime
    }

    val gson: Gson
        get() = gsonLazy.value

    val currentLogConfig: LogConfig?
        get() {
            if (SettingsStore.logConfig == null) {

                SettingsStore.logConfig =
                    gson.fromJson(
                        DeviceStore.getInstance().prefs.getString("CurrentLogConfig", null),
                        LogConfigType().type
                    ) ?: LogConfig(
                        ServerConfig.defaultUrl, if (ServerConfig.serverType == 2) {
                            LogConfig.SampleConfig()
                        } else {
                            LogConfig.SampleConfig(10000, 0, 10000, 0, 0, 0)
                        }
                    )
                return SettingsStore.logConfig
            }

            return SettingsStore.logConfig
        }

    fun saveLogConfig(config: LogConfig) {
        SettingsStore.logConfig = config
        val str = gson.toJson(config, LogConfigType().type)
        // Memory is updated first, so currentLogConfig returns the new config before the
        // asynchronous apply finishes.
        DeviceStore.getInstance().prefs.edit()?.putString("CurrentLogConfig", str)?.apply()
    }

    fun saveAllServers(allServers2: AllServers2?) {
        SettingsStore.cachedAllServers = allServers2
        DeviceStore.getInstance().prefs.edit()
            .putString(
                if (SettingsStore.useV3Keys) "allServers3" else "allServers2",
                SettingsStore.gson.toJson(allServers2)
            ).apply()
        // The time is written even when allServers2 is null, so a null save still counts as fresh
        // for 30 minutes. The stored and cached times come from two clock reads and can differ
        // slightly.
        DeviceStore.getInstance().prefs.edit()
            .putLong(
                if (SettingsStore.useV3Keys) "cacheAllServersUpdateTime3" else "cacheAllServersUpdateTime2",
                Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
            ).apply()
        SettingsStore.cachedAllServersUpdateTime =
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
    }

    fun setConnectionConfig(config: ConnectionConfig) {
        SettingsStore.connectionConfig = config
        DeviceStore.getInstance().prefs.edit()
            .putString("currentConnectionConfig", gson.toJson(config, ConnectionConfigType().type)).apply()
    }

    fun getDispatcher(): ExecutorCoroutineDispatcher {
        return dispatcherLazy.value
    }

    val isAllServersCacheStale: Boolean?
        get() {
            // The verdict is computed again on each read, so it follows the clock and the latest
            // saveAllServers.
            SettingsStore.allServersExpired = null
            if (SettingsStore.allServersExpired == null) {
                val currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
                val lastUpdate: Long = SettingsStore.getAllServersUpdateTime() ?: 0L

                // 超过 30 分钟视为过期
                SettingsStore.allServersExpired = if (lastUpdate == 0L) {
                    true
                } else {
                    // For example, a list saved at 1,000,000 ms turns stale only once the clock
                    // passes 2,800,000 ms, and at exactly 2,800,000 it is still fresh.
                    lastUpdate + 1800000 < currentTime
                }
                return SettingsStore.allServersExpired ?: false
            }
            return SettingsStore.allServersExpired
        }


    fun setProxyHostMode(newMode: Int?) {
        // Null or an unchanged value writes nothing. Before getProxyHostMode has loaded the field
        // it is null, so any non-null mode is written.
        if (newMode != null && newMode != SettingsStore.proxyHostMode) {
            SettingsStore.proxyHostMode = newMode
            DeviceStore.getInstance().prefs.edit().putInt("getProxyHostMode", newMode).apply()
        }

    }

}
