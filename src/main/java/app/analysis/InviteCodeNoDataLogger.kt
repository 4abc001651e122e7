/*
 * Logs an "invitation_code_no_data" event whose source parameter is always the string "0".
 */
package app.analysis

import android.os.Bundle

import app.firebase.FirebaseRepository

object InviteCodeNoDataLogger {
    suspend fun log() {
        FirebaseRepository.instance.analytics?.logEvent("invitation_code_no_data", Bundle().apply {
            putString("source", "0")
        })
    }
}
