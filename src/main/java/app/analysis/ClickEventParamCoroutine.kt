/*
 * Logs a Firebase event whose name, parameter key and string value all come from the caller;
 * nothing happens when analytics is null.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

fun firebaseLogClickEventWithParam(eventName: String, paramKey: String, param: String) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putString(paramKey, param)
        firebaseAnalytics.logEvent(eventName, bundle)
    }
}
