/*
 * Gathers device facts from deviceStore: screen size, locale and country, package name, network
 * operator code, and an id that stays stable across launches. The id is looked up in memory, then
 * in prefs under "uuid". It is built only when both are empty. It tries the advertising id, then
 * ANDROID_ID, then a random UUID. Each is hashed with AndroidNetHelper.hash, prefixed with a digit
 * for its source, and saved back to prefs.
 */
package app.net3

import android.annotation.SuppressLint
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import carrier.config.deviceStore
import qd.AndroidNetHelper
import java.util.Locale
import java.util.UUID

internal object DeviceInfo {
    var networkOperator: String? = null
    private var advertisingId: String? = null

    /**
     * Joins width, height and density with dashes, e.g. "1080-2340-440". If resources is missing,
     * each part prints as "null".
     */
    val screenSize: String
        get() = "${deviceStore.context.resources?.displayMetrics?.widthPixels}" +
                "-${deviceStore.context.resources?.displayMetrics?.heightPixels}" +
                "-${deviceStore.context.resources?.displayMetrics?.densityDpi}"

    val country2: String
        get() = Locale.getDefault().country

    val locale: String
        get() = Locale.getDefault().toString()

    /**
     * The operator is read once and cached. If the telephony manager or its value is null,
     * "100000" is stored instead, so later calls reuse that value unless networkOperator is set
     * again.
     */
    fun getNetworkOperatorCode(): String {
        if (networkOperator == null) {
            networkOperator = deviceStore.telephonyManager?.networkOperator
        }
        if (networkOperator == null) networkOperator = "100000"
        logMe {
            networkOperator ?: "100000"
        }
        return networkOperator ?: "100000"
    }

    val packageName: String
        get() = deviceStore.context.applicationContext?.packageName ?: "unknown package"

    @get:SuppressLint("HardwareIds")
    val deviceId: String
        get() {
            // 优先获取advertisingId,作为广告ID
            if (advertisingId != null) {
                return advertisingId!!
            }
            val context = deviceStore.context
            // A value saved by an earlier launch wins, so the id keeps the same source digit even
            // if a better source appears later.
            advertisingId = deviceStore.prefs.getString("uuid", null)
            if (advertisingId != null) {
                return advertisingId!!
            }
            logMe { "thread id=${Thread.currentThread().id}" }
            // the leading digit marks the source: 0 advertising id, 1 android id, 2 random uuid
            var adId: String? = null
            try {
                // If getAdvertisingIdInfo is called on the main thread, it throws. If Play
                // services classes are absent, it throws NoClassDefFoundError. Both are caught, so
                // either case falls through to ANDROID_ID.
                adId = AdvertisingIdClient.getAdvertisingIdInfo(deviceStore.context)?.id
            } catch (thr: NoClassDefFoundError) {
                // advertising id not available, fall back below
            } catch (thr: Exception) {
                // advertising id not available, fall back below
            }
            if (adId != null) {
                advertisingId = "${0}${AndroidNetHelper.hash(adId)}"
                deviceStore.prefs.edit().putString("uuid", advertisingId).apply()
                logMe { advertisingId ?: "no advertise id" }
                return advertisingId!!
            }
            val androidId = Settings.System.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // A null here falls through to the random UUID.
            if (androidId != null) {
                advertisingId = "${1}${AndroidNetHelper.hash(androidId)}"
                deviceStore.prefs.edit().putString("uuid", advertisingId).apply()
                logMe { advertisingId ?: "no advertise id" }
                return advertisingId!!
            }
            // The random UUID cannot be recreated, so only the save to prefs keeps this id the
            // same across launches.
            advertisingId = AndroidNetHelper.hash(UUID.randomUUID().toString())
            advertisingId = "${2}${advertisingId}"

            deviceStore.prefs.edit().putString("uuid", advertisingId).apply()
            logMe { advertisingId ?: "no advertise id" }
            return advertisingId!!
        }
}
