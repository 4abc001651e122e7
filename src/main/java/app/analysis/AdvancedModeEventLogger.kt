/*
 * Records Firebase Analytics events for advanced mode: a "server_advanced" event on every call,
 * then at most one more event chosen by type.
 */
package app.analysis

import app.firebase.FirebaseRepository

object AdvancedModeEventLogger {
    suspend fun log(type: Int) {
        FirebaseRepository.instance.analytics?.logEvent("server_advanced", null)
        // Types 1 to 5 each add one named event; any other type adds nothing.
        when (type) {
            1 -> FirebaseRepository.instance.analytics?.logEvent("advanced", null)
            2 -> FirebaseRepository.instance.analytics?.logEvent("advanced_lock", null)
            3 -> FirebaseRepository.instance.analytics?.logEvent("advanced_unblock", null)
            4 -> FirebaseRepository.instance.analytics?.logEvent("advanced_failed", null)
            5 -> FirebaseRepository.instance.analytics?.logEvent("advanced_reenter", null)
        }
    }
}
