/*
 * Waits for repository initialization, then sets the client's auto-reconnect from the stored
 * enableNotification preference.
 */
package app.location2

import carrier.config.DeviceStore
import com.miderex.sdk.VpnRepository

suspend fun changeVpnNotificationSetting(repository: VpnRepository) {
    repository.ensureInitialized().await()
    try {
        repository.getClient()?.setAutoReconnect(
            when (DeviceStore.instance.prefs.getInt("enableNotification", 0)) {
                0 -> true
                1 -> false
                else -> true
            }
        )
    } catch (e: Exception) {
        ChangeNotificationErrorLog.invoke()
    }
}
