/*
 * Reads the install referrer when the client's setup finishes and stores the raw string in
 * preferences under installReferrer. It then splits the string into key-value pairs and publishes
 * the map through referrerLiveData.
 */
package app.location2

import android.text.TextUtils
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import carrier.config.DeviceStore

class InstallReferrerHandler {
    val referrerLiveData = androidx.lifecycle.MutableLiveData<HashMap<String, String>>()

    companion object {
        @JvmField
        var instance: InstallReferrerHandler? = null

        // Keeps only pairs with exactly one equals sign and non-empty text on both sides; a later
        // key overwrites an earlier one. For example, "utm_source=abc&x=&a=b=c" gives
        // {utm_source=abc}. Null input yields an empty map.
        private fun parseReferrer(handler: InstallReferrerHandler, s: String?): HashMap<String, String> {
            val map = hashMapOf<String, String>()
            if (s != null) {
                val splits = s.split("&")
                for (pair in splits) {
                    val parse = pair.split("=")
                    if (parse.size == 2 && parse[0].isNotEmpty() && parse[1].isNotEmpty()) {
                        map.put(parse[0], parse[1])
                    }
                }
            }
            utmSource(map)
            return map
        }

        // Logs the utm_source the referrer carries.
        private fun utmSource(map: Map<String, String>) {
            android.util.Log.d("InstallReferrer", "utm_source=${map["utm_source"]}")
        }
    }

    // The parse that InstallReferrerFetch runs on a stored referrer.
    fun parseReferrer(s: String?): HashMap<String, String> = parseReferrer(this, s)

    var referrerClient: InstallReferrerClient? = null
    var listener: InstallReferrerStateListener = object : InstallReferrerStateListener {
        // Only the OK code is handled. For any other code nothing is read or stored, and the
        // connection is not ended here.
        override fun onInstallReferrerSetupFinished(code: Int) {
            { "install referrer code=$code" }
            if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    // If referrerClient is still null, the result is null, so nothing is stored or
                    // posted.
                    val result = referrerClient?.installReferrer?.installReferrer
                    if (!TextUtils.isEmpty(result)) {
                        DeviceStore.getInstance().prefs.edit().putString("installReferrer", result).apply()
                        val referrerMap = parseReferrer(this@InstallReferrerHandler, result)
                        // postValue lets this run off the main thread; observers receive the map
                        // later on the main thread.
                        referrerLiveData.postValue(referrerMap)
                    }
                    referrerClient?.endConnection()
                } catch (e: Exception) {
                }
            }
        }

        override fun onInstallReferrerServiceDisconnected() {
        }
    }


}
