/*
 * Fetches the log configuration from the server and saves it to SettingsStore, where
 * ShouldLogCheck reads its sampling thresholds.
 */
package analysis

import app.location2.SettingsStore
import carrier.config.ServerConfig

class PreloadJob(private val repository: AnalysisRepository) {
    suspend fun run() {
        try {
            // A null response returns early and skips the save.
            val response =
                repository.apiService.value.getLogConfig(
                    ServerConfig.configUrl()
                ) ?: return
            SettingsStore.saveLogConfig(response)
            logi {
                "fetch log config ${response.sampling}"
            }
        } catch (e: Exception) {
            // Any exception is logged and not rethrown.
            loge {
                "fetch log api error m=$e"
            }
        }
    }
}
