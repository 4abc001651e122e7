/*
 * Supplies a log line naming a broadcast action and the status listeners it goes to.
 */
package app.location2

import com.miderex.sdk.VpnRepository

class BroadcastListenerLog(val action: String, val repository: VpnRepository) : () -> String {
    /**
     * Keeps only the text after the last dot of the action, and prints null when there is no
     * listener list.
     */
    override fun invoke(): String =
        "broadcastListener action=${action.substringAfterLast(".")} to listeners->${repository.statusListeners?.map(ListenerNameMapper)?.joinToString(" ")}"
}
