/*
 * Assigns the given listener, null included, to the repository's connectingListener property and
 * returns nothing.
 */
package app.location2

import com.miderex.sdk.exposed.VpnConnectingListener

internal suspend fun connectionListenerCoroutine(
    repository: ConnectionRepository,
    connectingListener: VpnConnectingListener?,
): Unit {
    repository.connectingListener = connectingListener
}
