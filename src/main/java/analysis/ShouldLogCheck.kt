/*
 * Decides whether an event type may be logged. It compares a cached per-device sample value
 * against that type's threshold in the stored log config.
 */
package analysis

import app.location2.SettingsStore
import app.net3.DeviceInfo
import util.AndroidNetHelper

class ShouldLogCheck(private val repository: AnalysisRepository, private val type: String) {
    fun shouldLog(): Boolean {
        // When no log config is stored, every type is refused.
        val sampling = SettingsStore.logConfig?.sampling ?: return false
        // -1 marks the value as not yet computed, so the hash runs once per repository. For
        // example, digits "800" give 2048 / 4096 * 10000 = 5000.
        if (repository.deviceSampleValue == -1f) {
            // Maps the last three hex digits of the device id hash onto a 0..10000 sampling scale
            repository.deviceSampleValue =
                AndroidNetHelper.hash(DeviceInfo.deviceId).takeLast(3).toInt(radix = 16).toFloat() / 0x1000 * 10000f
        }
        val threshold = when (type) {
            "realtimeTraffic" -> {
                sampling.traffic
            }
            "apiCall" -> {
                sampling.api
            }
            "sdkInitCount" -> {
                sampling.sdkInit
            }
            "disconnect" -> {
                sampling.disconnect
            }
            "connOverview" -> {
                sampling.connection
            }
            "connectStart" -> {
                sampling.connectStart
            }
            else -> {
                // Any type not listed here throws instead of falling back to a default.
                throw IllegalArgumentException("No type=$type found in log.")
            }
        }
        // A device passes when its value is at or below the threshold, so a threshold of 5000
        // admits a device valued 5000.
        return (repository.deviceSampleValue <= threshold).also {
            logi {
                "type=$type log was ${if (it) {
                    "sendable"
                } else {
                    "forbid"
                }}"
            }
        }
    }
}
