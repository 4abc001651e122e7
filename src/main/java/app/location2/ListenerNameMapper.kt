/*
 * Maps a status listener to the simple name of its runtime class.
 */
package app.location2

import com.miderex.sdk.exposed.VpnStatusListener

internal object ListenerNameMapper : (VpnStatusListener) -> String {
    override fun invoke(listener: VpnStatusListener) = listener.javaClass.simpleName
}
