/*
 * Logs a Firebase event under the caller's name with no parameters, only when analytics is
 * available.
 */
package app.analysis

import app.firebase.FirebaseRepository

fun firebaseLogClickEvent(event: String) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        firebaseAnalytics.logEvent(event, null)
    }
}
