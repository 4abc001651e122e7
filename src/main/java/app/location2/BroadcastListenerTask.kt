/*
 * Passes an action to every registered status listener, in list order.
 */
package app.location2

import com.miderex.sdk.VpnRepository

fun broadcastListenerTask(repository: VpnRepository, action: String) {
    repository.statusListeners.forEach { listener ->
        listener.onActionChanged(action)
    }
}
