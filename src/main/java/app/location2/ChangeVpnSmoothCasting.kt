/*
 * Waits for repository initialization, then passes the padding and DPI flags to the client, if one
 * exists.
 */
package app.location2

import com.miderex.sdk.VpnRepository

suspend fun changeVpnSmoothCasting(repository: VpnRepository, enablePadding: Boolean, disableDPI: Boolean) {
    repository.ensureInitialized().await()
    try {
        repository.getClient()?.setFlags(enablePadding, disableDPI)
    } catch (e: Exception) {
        ChangeSmoothCastingErrorLog.invoke()
    }
}
