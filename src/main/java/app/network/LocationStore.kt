/*
 * Gathers device, SIM, locale and screen details for network requests. The operator, board
 * platform, advertising ID and device ID are cached in private fields for the life of the process.
 * The device ID and board platform are also read from AppPreferences, and the device ID is written
 * back there once derived. Other values are read fresh on each access. Several getters fall back
 * to the locale or to the placeholder operator string "100000" when telephony data is unavailable.
 */
package app.network

import android.annotation.SuppressLint
import android.provider.Settings
import android.text.TextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.miderex.mangovpn.AppApplication
import app.data.AppPreferences
import app.util.ObjectFormatter
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import java.util.UUID

object LocationStore {

    private var cachedDeviceId: String? = null
    private var cachedPlatform: String? = null

    val androidId: String?
        get() {
            val context = AppApplication.appContext
            return Settings.System.getString(context?.contentResolver, "android_id")
        }

    private var cachedOperator: String? = null
    private var cachedAdvertisingId: String? = null

    /**
     * Lookup order: the memory cache, then the stored preference, then the ro.board.platform
     * system property. A value found by getprop is cached only in memory.
     */
    val boardPlatform: String?
        get() {
            var boardPlatform = cachedPlatform
            if (boardPlatform != null) return boardPlatform
            AppApplication.appContext
            boardPlatform = AppPreferences.instance.boardPlatform
            cachedPlatform = boardPlatform
            if (boardPlatform != null) return boardPlatform

            cachedPlatform = getSystemProperty("ro.board.platform")

            return cachedPlatform
        }

    /**
     * The first three digits of the SIM operator are its mobile country code. For example,
     * "310260" yields 310, which maps to "US". A missing, short, placeholder or non-numeric
     * operator, or an unlisted code, falls back to the locale's country in upper case.
     */
    val countryCode: String
        get() {
            val country = Locale.getDefault().country.uppercase(Locale.ENGLISH)
            val simOp = simOperator.let {
                if (it == "100000" || TextUtils.isEmpty(it) || it.length < 3) return@let country
                when (it.substring(0, 3).toIntOrNull()) {
                    310, 311, 312, 313, 314, 315, 316 -> "US"
                    208 -> "FR"
                    404, 405, 406 -> "IN"
                    410 -> "PK"
                    510 -> "ID"
                    440, 441 -> "JP"
                    470 -> "BD"
                    515 -> "PH"
                    420 -> "SA"
                    421 -> "YE"
                    286 -> "TR"
                    204 -> "NL"
                    255 -> "UA"
                    414 -> "MM"
                    424 -> "AE"
                    262 -> "DE"
                    621 -> "NG"
                    432 -> "IR"
                    418 -> "IQ"
                    234, 235 -> "GB"
                    260 -> "PL"
                    602 -> "EG"
                    525 -> "SG"
                    603 -> "DZ"
                    246 -> "LT"
                    429 -> "NP"
                    else -> country
                }
            }
            return simOp
        }
    /**
     * The result has the form width-height-dpi, for example "1080-2400-440". A null context
     * produces "null-null-null".
     */
    val screenInfo: String
        get() {
            val context = AppApplication.appContext
            return "${context?.resources?.displayMetrics?.widthPixels}-${context?.resources?.displayMetrics?.heightPixels}-${context?.resources?.displayMetrics?.densityDpi}"
        }

    /**
     * Only a successful lookup is cached, so a failure returns null and the next call tries again.
     * The Play services call blocks, and it throws when made on the main thread, which also ends
     * up returning null here.
     */
    val advertisingId: String?
        get() {
            if (cachedAdvertisingId == null) {
                try {
                    cachedAdvertisingId =
                        AdvertisingIdClient.getAdvertisingIdInfo(AppApplication.appContext!!).id
                } catch (e: Exception) {
                    AdvertisingIdException(e)
                    return null
                }
            }
            return cachedAdvertisingId
        }

    val country: String
        get() = Locale.getDefault().country

    val localeString: String
        get() = Locale.getDefault().toString()

    val language: String
        get() = Locale.getDefault().language

    /**
     * Uses the SIM operator, falling back to the network operator, and returns its first three
     * characters. Returns null when both are placeholders or empty.
     */
    val mcc: String?
        get() {
            var simOp = simOperator
            if (simOp == "100000" || TextUtils.isEmpty(simOp)) {
                simOp = networkOperator
            }
            return if (simOp == "100000" || TextUtils.isEmpty(simOp)) {
                null
            } else simOp.substring(0, 3)
        }

    /**
     * The value is fetched once per process. When it is unavailable, the placeholder is cached and
     * telephony is never asked again.
     */
    val networkOperator: String
        get() {
            if (cachedOperator == null) {
                cachedOperator = AppApplication.telephonyManager?.networkOperator
            }
            if (cachedOperator == null) {
                cachedOperator = "100000"
            }
            return cachedOperator ?: "100000"
        }

    val packageName: String
        get() = AppApplication.appContext?.applicationContext?.packageName ?: "unknown package"

    /**
     * Not cached. Any exception from telephony is swallowed into the placeholder value.
     */
    val simOperator: String
        get() = runCatching {
            AppApplication.telephonyManager?.simOperator
        }.getOrNull() ?: "100000"

    /**
     * Runs the getprop shell command and returns only its first output line. Returns "" when there
     * is no output or an IOException occurs.
     */
    fun getSystemProperty(propName: String): String {
        var reader: BufferedReader? = null
        return try {
            reader =
                BufferedReader(InputStreamReader(Runtime.getRuntime().exec("getprop $propName").inputStream), 1024)
            val line = reader.readLine()
            reader.close()
            line ?: ""
        } catch (e: IOException) {
            PropertyException(propName)
            "";
        } finally {
            try {
                reader?.close();
            } catch (e: IOException) {
                // closing failures are ignored
            }
        }
    }

    /**
     * Returns a stable identifier from the first available source: memory, then the stored uuid,
     * then a hash of the advertising ID, then a hash of android_id, then a hash of a random UUID.
     * The leading digit 0, 1 or 2 records which source was hashed. Every newly derived value is
     * saved to preferences, so later launches reuse it instead of recomputing.
     */
    @get:SuppressLint("HardwareIds")
    val deviceId: String
        get() {
            cachedDeviceId?.let {
                return it
            }
            val context = AppApplication.appContext
            val prefs = AppPreferences.instance
            cachedDeviceId = prefs.uuid
            cachedDeviceId?.let {
                return it
            }
            // The advertisingId getter already catches its own failures. This catch covers errors
            // from hashing or saving the value.
            try {
                val advertisingId = advertisingId
                AdvertisingIdHolder(advertisingId)
                AdvertisingIdCopy(advertisingId)
                if (advertisingId != null) {
                    cachedDeviceId = "0" + ObjectFormatter.hash(advertisingId)
                    prefs.uuid = cachedDeviceId
                    return cachedDeviceId ?: ""
                }
            } catch (e: Exception) {
                DeviceIdException(e)
            }
            val androidId = Settings.System.getString(context?.contentResolver, "android_id")
            if (androidId != null) {
                cachedDeviceId = "1" + ObjectFormatter.hash(androidId)
                prefs.uuid = cachedDeviceId
                return cachedDeviceId ?: ""
            }
            cachedDeviceId = "2" + ObjectFormatter.hash(UUID.randomUUID().toString())
            prefs.uuid = cachedDeviceId
            return cachedDeviceId ?: ""
        }

    // The names the log uploader reads.
    fun getGaid(): String? = advertisingId

    // The seed the backend checks the "sign" field with is not in the tree; it stays blank like
    // the other key literals.
    fun getSignSeed(): String = ""

    private class PropertyException(val propName: String)
    private class AdvertisingIdException(val exception: Exception)
    private class AdvertisingIdHolder(val advertisingId: String?)
    private class AdvertisingIdCopy(val advertisingId: String?)
    private class DeviceIdException(val exception: Exception)
}
