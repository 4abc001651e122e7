/*
 * Logs a "conn_not_shown" event with the premium flag, server group id and city name.
 */
package app.analysis

import android.os.Bundle

import app.firebase.FirebaseRepository

object NotShownAtListLogger {
    suspend fun log(isAccount: Int, groupId: Int, cityName: String) {
        FirebaseRepository.instance.analytics?.logEvent(
            "conn_not_shown",
            Bundle().apply {
                // isAccount is stored under "premium" and groupId under "serverId".
                putInt("premium", isAccount)
                putInt("serverId", groupId)
                putString("cityName", cityName)
            }
        )
    }
}
