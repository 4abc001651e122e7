/*
 * Logs a "count" event carrying the given source string; nothing is sent when analytics is null.
 */
package app.analysis

import android.os.Bundle

import app.firebase.FirebaseRepository

object CountEventLogger {
    suspend fun log(source: String) {
        FirebaseRepository.instance.analytics?.logEvent("count", Bundle().apply {
            putString("source", source)
        })
    }
}
