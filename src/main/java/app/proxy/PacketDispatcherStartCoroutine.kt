/*
 * Runs the dispatcher's packet loop, dropping any exception it throws.
 */
package app.proxy

internal suspend fun startPacketDispatcher(dispatcher: MyPacketDispatcher) {
    try {
        dispatcher.dispatchPackets()
    } catch (_: Exception) {
    }
}
