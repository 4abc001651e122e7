package com.miderex.sdk.db.entity

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.miderex.sdk.analysis.model.LogConfig
import carrier.config.LogUrlLog
import carrier.config.ServerConfig
import app.location2.SettingsStore
import java.util.Calendar
import java.util.TimeZone

@Entity(tableName = "Log")
@Keep
data class LogEntity(@ColumnInfo(name = "t_qq_1") var type: String, @ColumnInfo(name = "t_qq_2") var block: String) {
    /**
     * Zero lets Room assign the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id = 0

    // Configured log host without trailing slashes, or the default host when none is set
    private fun getLogHost(): String {
        val serverConfig = ServerConfig
        var host: String? = null
        val config: LogConfig? = SettingsStore.logConfig
        if (config != null) {
            val configHost = config.host?.takeIf { it.isNotEmpty() }
            if (configHost != null && configHost.isNotEmpty()) {
                var trimmed: String = configHost
                // Strips every trailing slash so the appended path has one separator, e.g. "abc//"
                // becomes "abc" and apiCall gives "abc/api".
                while (trimmed.endsWith("/")) {
                    trimmed = trimmed.substring(0, trimmed.length - 1)
                }
                host = trimmed
            }
        }
        return host ?: serverConfig.defaultHost()
    }

    /**
     * Any type not listed yields null, leaving the row without an upload URL.
     */
    private fun getLogUrlWithType(type: String): String? {
        var url: String? = null
        when (type) {
            "apiCall" -> {
                val host = getLogHost()
                LogUrlLog(host)
                url = host + "/api"
            }
            "connectStart" -> {
                val host = getLogHost()
                LogUrlLog(host)
                url = host + "/cstart"
            }
            "connOverview" -> {
                val host = getLogHost()
                LogUrlLog(host)
                url = host + "/conn"
            }
            "realtimeTraffic" -> {
                val host = getLogHost()
                LogUrlLog(host)
                url = host + "/con2"
            }
            "disconnect" -> {
                val host = getLogHost()
                LogUrlLog(host)
                url = host + "/disc"
            }
            "sdkInitCount" -> {
                val host = getLogHost()
                LogUrlLog(host)
                url = host + "/act"
            }
        }
        return url
    }

    @ColumnInfo(name = "t_qq_3")
    var time: Long = 0
    @Ignore
    val url: String?

    init {
        // GMT does not change the instant, only the calendar fields.
        time = Calendar.getInstance(TimeZone.getTimeZone("GMT")).time.time
        url = getLogUrlWithType(type)
    }
}
