/*
 * Removes the listener from the repository's status listeners, so broadcastListenerTask no longer
 * reaches it.
 */
package app.location2

import com.miderex.sdk.VpnRepository
import com.miderex.sdk.exposed.VpnStatusListener

fun unregisterStatusListener(repository: VpnRepository, listener: VpnStatusListener) {
    repository.statusListeners.remove(listener)
}
