/*
 * Detaches the connecting listener by clearing the repository's reference to it.
 */
package app.location2

internal class UnregisterConnectionListenerJob(private val repository: ConnectionRepository) {
    fun run() {
        repository.connectingListener = null
    }
}
