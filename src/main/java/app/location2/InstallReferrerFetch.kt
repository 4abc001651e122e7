/*
 * Publishes the cached install referrer if one is stored; otherwise opens an install referrer
 * client connection, and the listener handles the result.
 */
package app.location2

import android.content.Context
import android.text.TextUtils
import carrier.config.DeviceStore
import com.android.installreferrer.api.InstallReferrerClient

suspend fun InstallReferrerHandler.fetch(context: Context) {
    val installReferrer = DeviceStore.instance.prefs.getString("installReferrer", null)
    // A null or empty value means no referrer is cached, so a new client connects.
    if (!TextUtils.isEmpty(installReferrer)) {
        referrerLiveData.value = parseReferrer(installReferrer)
    } else {
        referrerClient = InstallReferrerClient.newBuilder(context).build()
        try {
            referrerClient?.startConnection(listener)
        } catch (e: Exception) {
            // connection failures are ignored
        }
    }
}
