/*
 * Logs a named Firebase event with an integer source parameter, which defaults to 0 when omitted;
 * skipped when analytics is null.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

fun firebaseLogClickEventWithSource(eventName: String, source: Int = 0) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putInt("source", source)
        firebaseAnalytics.logEvent(eventName, bundle)
    }
}
