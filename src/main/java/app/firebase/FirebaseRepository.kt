/*
 * Supplies app settings from Firebase Remote Config, falling back to a key/value map parsed from
 * the bundled defaults XML, and wraps Firebase Analytics calls. initialize() must run first: it
 * fills the local map, registers the same XML as remote defaults, then starts an asynchronous
 * fetch and activate. Each getter asks the lazily created Remote Config instance first and uses
 * the local map or a hard-coded value only when that instance is missing, or, for the URL and
 * server getters, when the remote string is empty. Both Firebase handles are obtained lazily and
 * retried after a failed attempt.
 */
package app.firebase

import android.content.Context
import android.text.TextUtils
import app.data.MemoryDataProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.free.vpn.mango.proxy.unblock.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miderex.mangovpn.AppApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.xmlpull.v1.XmlPullParser

/**
 * Private constructor, so the only instance comes from the companion.
 */
class FirebaseRepository private constructor() {

    /**
     * Failure counters for the lazy getters below; a getter stops trying once its counter passes
     * 5, which allows six attempts in all.
     */
    private var remoteConfigInitAttempts = 0
    private var analyticsInitAttempts = 0

    private var remoteConfig: FirebaseRemoteConfig? = null

    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Fallback values keyed like the remote parameters; empty until initialize() runs, so earlier
     * reads fall through to the hard-coded defaults.
     */
    private var localConfig: HashMap<String, String> = hashMapOf()

    companion object {

        val TAG: String = FirebaseRepository::class.java.simpleName

        /**
         * Do NOT directly call. Only for singleton.
         */
        private var created: FirebaseRepository? = null

        // Renamed for the JVM so that Java callers can use both this getter and getInstance()
        // without a signature clash.
        @get:JvmName("instanceValue")
        val instance: FirebaseRepository
            get() = getOrCreateInstance()

        @JvmStatic
        fun getInstance() = getOrCreateInstance()

        fun isInitialized() = created != null

        // Double-checked creation: the unlocked null test skips the lock once the instance exists,
        // and the second test stops two threads that both passed the first from each creating one.
        fun getOrCreateInstance(): FirebaseRepository {
            if (created == null) {
                synchronized(FirebaseRepository::class.java) {
                    if (created == null) {
                        created = FirebaseRepository()
                    }
                }
            }
            return created!!
        }
    }

    /**
     * Parsing comes first so the getters have fallbacks even while the Remote Config fetch is
     * still running.
     */
    fun initialize(context: Context) {

        localConfig = parseLocalConfig(context)
        remoteConfigInstance?.apply {
            val defaults = R.xml.remote_config_defaults
            setDefaultsAsync(defaults)
        }
        fetchRemoteConfig()
    }

    /**
     * Runs on the IO dispatcher but blocks the caller until the XML has been read.
     */
    fun parseLocalConfig(context: Context): HashMap<String, String> =

        runBlocking(Dispatchers.IO) {

            val localConfig = HashMap<String, String>()
            val parser = context.resources.getXml(R.xml.remote_config_defaults)

            var eventType = parser.eventType
            var currentKey = ""
            var currentValue = ""
            var currentElement = ""

            // The loop tracks the most recent start tag so that each text node is stored as the
            // key or the value, e.g. key "admob_click_max" then value "5" becomes the entry
            // admob_click_max -> 5.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        currentElement = parser.name
                    }

                    XmlPullParser.TEXT -> {
                        when (currentElement) {
                            "key" -> currentKey = parser.text
                            "value" -> currentValue = parser.text
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        // An entry is saved only when its value element closes and both parts are
                        // non-empty; if the value is blank, the key stays pending and is replaced
                        // by the next key's text.
                        if (parser.name == "value" && !TextUtils.isEmpty(currentKey) && !TextUtils.isEmpty(
                                currentValue
                            )
                        ) {
                            localConfig[currentKey] = currentValue
                            currentKey = ""
                            currentValue = ""
                        }
                    }
                }
                eventType = parser.next()
            }
            // Tag and message holder are built but not used.
            TAG
            ParsedConfigHolder(localConfig)
            localConfig
        }

    /**
     * Fetched values are not visible to the getters until activate() succeeds, and activation is
     * attempted only after a successful fetch; a failure leaves the previous or default values in
     * place.
     */
    fun fetchRemoteConfig() {
        GlobalScope.launch(Dispatchers.IO) {
            remoteConfigInstance?.fetch()?.addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(fetch: Task<Void>) {
                    if (fetch.isSuccessful) {
                        remoteConfigInstance?.activate()?.addOnCompleteListener(object : OnCompleteListener<Boolean> {
                            override fun onComplete(result: Task<Boolean>) {
                                if (result.isSuccessful) {
                                    TAG
                                    object {}
                                } else {
                                    TAG
                                }
                            }
                        })
                    } else {
                        TAG
                        FetchResultHolder(fetch)
                    }
                }
            })
        }
    }

    /**
     * Each call after a failure tries again, so a call may return null until Firebase can be
     * reached, and null for good after six failures.
     */
    private val remoteConfigInstance: FirebaseRemoteConfig?
        get() {
            if (remoteConfig == null && remoteConfigInitAttempts <= 5) {
                try {
                    remoteConfig = FirebaseRemoteConfig.getInstance()
                } catch (e: Exception) {
                    remoteConfigInitAttempts++
                }
            }
            return remoteConfig
        }

    /**
     * A null application context throws inside the try, so it counts as a failed attempt like any
     * other exception.
     */
    val analytics: FirebaseAnalytics?
        get() {
            if (firebaseAnalytics == null && analyticsInitAttempts <= 5) {
                try {
                    val context = AppApplication.getAppContext()!!
                    firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                } catch (e: Exception) {
                    analyticsInitAttempts++
                }
            }
            return firebaseAnalytics
        }

    fun setUserProperty(key: String, value: String?) {
        analytics?.setUserProperty(key, value)
    }

    fun logEvent(eventName: String?) {
        analytics?.setUserId(eventName)
    }

    /**
     * The JSON list is read from the remote string when Remote Config is available, even if that
     * string is empty; the local entry is used only when the instance is null.
     */
    val banOperators: List<Int>
        get() {
            val jsonValue = remoteConfigInstance?.getString("ban_operator")
                ?: localConfig["ban_operator"]


            return MemoryDataProvider.gson.fromJson(
                jsonValue ?: "",
                object : com.google.gson.reflect.TypeToken<List<Int>>() {}.type
            )
        }

    val banLocations: List<String>
        get() {
            val jsonValue = remoteConfigInstance?.getString("ban_location")
                ?: localConfig["ban_location"]


            return MemoryDataProvider.gson.fromJson(
                jsonValue ?: "",
                object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
            )
        }

    /**
     * Unlike the list getters, an empty remote string is skipped here, so the order is remote,
     * then local XML, then the built-in address.
     */
    val baseUrl: String
        get() = remoteConfigInstance?.getString("base_url")?.takeIf { it.isNotEmpty() }
            ?: localConfig["base_url"]
            ?: "https://api.example/v1/lightsail/"

    val baseLogUrl: String
        get() = remoteConfigInstance?.getString("base_log_url")?.takeIf { it.isNotEmpty() }
            ?: localConfig["base_log_url"]
            ?: ""

    val baseImgUrl: String
        get() = remoteConfigInstance?.getString("base_img_url")?.takeIf { it.isNotEmpty() }
            ?: localConfig["base_img_url"]
            ?: ""

    val baseFeedbackUrl: String
        get() = remoteConfigInstance?.getString("base_feedback_url")?.takeIf { it.isNotEmpty() }
            ?: localConfig["base_feedback_url"]
            ?: ""

    val allServers: String
        get() {
            // An empty remote value is treated as unset, so the parsed XML default is used.
            val allServers: String =
                remoteConfigInstance?.getString("all_servers")
                    ?.takeIf { it.isNotEmpty() }
                    ?: localConfig["all_servers"]
                    ?: ""

            AllServersHolder(allServers)

            return allServers
        }

    /**
     * Any remote string is returned as it is, empty included; null comes back only when neither
     * Remote Config nor the local map has the key.
     */
    val adSourceConfig: String?
        get() {
            object {}
            remoteConfigInstance?.apply {
                getString("ad_source_config")?.run {
                    return this
                }
            }
            return localConfig["ad_source_config"]
        }

    val probabilityConfig: String?
        get() {
            object {}
            remoteConfigInstance?.apply {
                getString("probability_config")?.run {
                    return this
                }
            }
            return localConfig["probability_config"]
        }

    /**
     * Without Remote Config, only the exact local text "true" enables release ads, so a missing or
     * differently written entry gives false.
     */
    fun canShowReleaseAds(): Boolean {
        remoteConfigInstance?.let {
            return it.getBoolean("can_show_release_ads")
        }
        return localConfig["can_show_release_ads"] == "true"
    }

    /**
     * The local number and the built-in 15 apply only when Remote Config is unavailable; local
     * text that is not a valid Long also falls back to 15.
     */
    val admobErrorMax: Long
        get() = remoteConfigInstance?.getLong("admob_error_max")
            ?: localConfig["admob_error_max"]?.toLongOrNull() ?: 15

    val admobErrorDelay: Long
        get() = remoteConfigInstance?.getLong("admob_error_delay")
            ?: localConfig["admob_error_delay"]?.toLongOrNull() ?: 3000

    val admobClickMax: Long
        get() = remoteConfigInstance?.getLong("admob_click_max")
            ?: localConfig["admob_click_max"]?.toLongOrNull() ?: 5

    val pangleErrorMax: Long
        get() = remoteConfigInstance?.getLong("pangle_error_max")
            ?: localConfig["pangle_error_max"]?.toLongOrNull() ?: 15

    val pangleClickMax: Long
        get() = remoteConfigInstance?.getLong("pangle_click_max")
            ?: localConfig["pangle_click_max"]?.toLongOrNull() ?: 8

    private class FetchResultHolder(val fetch: Task<Void>)

    private class AllServersHolder(val servers: String)

    private class ParsedConfigHolder(val map: HashMap<String, String>)
}
