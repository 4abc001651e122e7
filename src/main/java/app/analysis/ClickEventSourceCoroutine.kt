package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

/**
 * Logs the given event name; does nothing when analytics is null.
 */
fun firebaseLogClickEventWithSource(eventName: String) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        // Source is always 0 here, whatever the caller is.
        bundle.putInt("source", 0)
        firebaseAnalytics.logEvent(eventName, bundle)
    }
}
