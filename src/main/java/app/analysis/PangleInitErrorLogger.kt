/*
 * Logs a "pangle_init_error" event with the error code and message.
 */
package app.analysis

import android.os.Bundle

import app.firebase.FirebaseRepository

object PangleInitErrorLogger {
    suspend fun log(message: String?, code: Int) {
        FirebaseRepository.instance.analytics?.logEvent("pangle_init_error", Bundle().apply {
            // A null message is sent as an empty string.
            putString("msg", message ?: "")
            putInt("code", code)
        })
    }
}
