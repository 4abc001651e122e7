/*
 * Holds plain fields that many classes read and write, with explicit Java-style getters and
 * setters beside the Kotlin properties. Several getters are aliases for one field.
 * cachedCityServers backs five getters, and cachedFlagOne backs three. Only the server list and
 * the smooth-casting flag fall back to stored data. Every other field starts from its default in
 * each process.
 */
package app.data

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import carrier.config.DeviceStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miderex.mangovpn.datasource.MyGsonFactory
import com.miderex.mangovpn.location.model.AllServers2
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.sdk.Coder
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

/**
 * Process-wide state of the app: the selected server and city, cached flags, the ad counters,
 * and the shared dispatcher, handler and Gson. Nothing here outlives the process except what is
 * read from the stored preferences.
 */
object MemoryDataProvider {

    @JvmField val DEVICE_MODEL: String = Build.MODEL ?: ""
    @JvmField val DEVICE_BRAND: String = Build.BRAND ?: ""
    val deviceModel: String get() = DEVICE_MODEL
    val deviceBrand: String get() = DEVICE_BRAND

    /** One thread runs every task dispatched here, in order, so the counters change on it alone. */
    val executorDispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * The shared IO pool runs tasks on many threads, so unlike executorDispatcher it keeps no
     * order.
     */
    val backgroundContext: CoroutineContext = Dispatchers.IO
    /**
     * The thread is created and started on the first getHandler call, and the tasks posted to it
     * run one at a time.
     */
    private val workHandler: Handler by lazy { Handler(HandlerThread("memory-data").apply { start() }.looper) }
    fun getHandler(): Handler = workHandler

    /**
     * Renamed so the property's getter does not clash with getGson below. Every read asks
     * MyGsonFactory for the instance.
     */
    @get:JvmName("gson")
    val gson: Gson get() = MyGsonFactory.gson
    fun getGson(): Gson = gson

    // The server the user connected to or picked last.
    @get:JvmName("selectedServer") @set:JvmName("selectedServer")
    var selectedServer: Server? = null
    /**
     * The property accessors are renamed with JvmName so that these explicit methods can keep the
     * JVM names getSelectedServer and setSelectedServer without a clash. The same renaming recurs
     * on the fields below that have their own getters.
     */
    fun getSelectedServer(): Server? = selectedServer
    fun setSelectedServer(server: Server?) { selectedServer = server }

    // The city shown on the home screen; null means automatic selection.
    @get:JvmName("cachedCityServers") @set:JvmName("cachedCityServers")
    var cachedCityServers: CityAndServersVo2? = null
    fun getCachedCityServers(): CityAndServersVo2? = cachedCityServers
    fun setCachedCityServers(city: CityAndServersVo2?) { cachedCityServers = city }
    /**
     * These three getters read the same cached city, and none of them chooses a city of its own.
     * getCountry gives that city's abbreviation, or null.
     */
    fun getLastCityServers(): CityAndServersVo2? = cachedCityServers
    fun getCity(): CityAndServersVo2? = cachedCityServers
    fun getBestCityNode(): CityAndServersVo2? = cachedCityServers
    fun getCountry(): String? = cachedCityServers?.abbreviation

    /** While the auto-select (vip) flag is on, no single city is shown, so this is null. */
    fun getCachedFilteredServers(): CityAndServersVo2? = if (cachedVipFlag == true) null else cachedCityServers

    /**
     * null and false both let getCachedFilteredServers return the city, and only true hides it.
     */
    @get:JvmName("cachedVipFlag") @set:JvmName("cachedVipFlag")
    var cachedVipFlag: Boolean? = null
    fun getCachedVipFlag(): Boolean? = cachedVipFlag
    fun setCachedVipFlag(flag: Boolean?) { cachedVipFlag = flag }

    private var cachedStatusFlag: Boolean? = null
    fun getCachedStatusFlag(): Boolean? = cachedStatusFlag
    fun setCachedStatusFlag(flag: Boolean?) { cachedStatusFlag = flag }

    // The smooth-casting ("mirror") switch of the settings screen.
    private var cachedFlagOne: Boolean? = null
        get() = field ?: AppPreferences.isSmoothCasting()
    /**
     * Until setCachedFlagOne is called, each read falls back to AppPreferences.isSmoothCasting.
     * After that the stored setting is not read again. isLogConfig and getLogConfig return this
     * same flag.
     */
    val isLogConfig: Boolean? get() = cachedFlagOne
    fun getLogConfig(): Boolean? = cachedFlagOne
    fun getSmoothCasting(): Boolean? = cachedFlagOne
    fun setCachedFlagOne(flag: Boolean) { cachedFlagOne = flag }

    @get:JvmName("cachedNationScore")
    var cachedNationScore: Int = 0
    fun getCachedNationScore(): Int = cachedNationScore
    var cachedNationId: Int? = null
    /** The app's log-type thresholds (AnalysisRepository.isLogEnabled); null until a config is loaded. */
    var logConfigValue: com.miderex.mangovpn.analysis.model.LogConfig? = null
    var cachedCountryCode: String? = null
    var cachedHost: String? = null
    @get:JvmName("cachedRandomCountry")
    var cachedRandomCountry: String? = null
    fun getCachedRandomCountry(): String? = cachedRandomCountry
    fun getDefaultCountry(): String? = cachedCountryCode

    // Domains resolved by the local DNS while connected.
    @get:JvmName("psnDomains")
    val psnDomains: ArrayList<String> = ArrayList()
    /**
     * Both getters return the same list object, which is never replaced, so an addition through
     * either is seen by every holder.
     */
    fun getPsnDomains(): ArrayList<String> = psnDomains
    fun getLocalDnsList(): ArrayList<String> = psnDomains

    /**
     * Stays null until getCachedAllServers finds stored text.
     */
    private var cachedAllServers: AllServers2? = null
    /** The server list stored under "allServers2", read once and then kept. */
    fun getCachedAllServers(): AllServers2? {
        // A missing key leaves the cache null, so each call reads the preferences again until a
        // list has been stored. Once a list is parsed, later changes to the stored text are not
        // picked up. Text that Gson cannot parse throws to the caller.
        if (cachedAllServers == null) {
            cachedAllServers = DeviceStore.getInstance().prefs.getString("allServers2", null)?.let {
                gson.fromJson<AllServers2>(it, object : TypeToken<AllServers2>() {}.type)
            }
        }
        return cachedAllServers
    }

    @get:JvmName("mode")
    var mode: Int = 0
    fun getMode(): Int = mode
    var bannerMode: Int = 0
    val retryLimit: Int = 5
    @get:JvmName("timeoutSeconds")
    var timeoutSeconds: Int = 30
    fun getTimeoutSeconds(): Int = timeoutSeconds
    var proxyHostMode: Int = 100
    var usingNewAdsServer: Boolean = false

    // Counters, changed on executorDispatcher or the main thread.
    var adClickCount: Int = 0
    var adLeaveCount: Int = 0
    @get:JvmName("sessionCounter") @set:JvmName("sessionCounter")
    var sessionCounter: Int = 0
    fun getSessionCounter(): Int = sessionCounter
    fun setSessionCounter(count: Int) { sessionCounter = count }
    @get:JvmName("dailyCounter") @set:JvmName("dailyCounter")
    var dailyCounter: Int = 0
    fun getDailyCounter(): Int = dailyCounter
    fun setDailyCounter(count: Int) { dailyCounter = count }
    /**
     * Adds one with no upper bound, and DailyStats.reset brings it back to zero.
     */
    fun increaseDailyCounter() { dailyCounter++ }

    private var lastSessionDate: String? = null
    fun getLastSessionDate(): String? = lastSessionDate
    fun setLastSessionDate(date: String?) { lastSessionDate = date }

    private var channel: String? = null
    private var campaign: String? = null
    fun getChannel(): String? = channel
    fun setChannel(channel: String?) { this.channel = channel }
    fun setCampaign(campaign: String?) { this.campaign = campaign }

    private var firstRun = false
    fun setFirstRun(firstRun: Boolean) { this.firstRun = firstRun }
    private var started = false
    fun isStarted(): Boolean = started
    private var navSelected = false
    fun isNavSelected(): Boolean = navSelected

    /** Midnight (UTC) at the start of tomorrow, in milliseconds. */
    fun getTomorrowMillis(): Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // The day is added before the time fields are zeroed. A call at 23:30 UTC gives midnight
        // about 30 minutes later, and a call at 00:10 UTC gives one nearly 24 hours ahead.
        // Calendar.add carries into the month and year, so the last day of a year rolls into the
        // next.
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Decodes text that the server or remote config sends encrypted. */
    object SyncAESEncrypt {
        /**
         * Returns Coder.decodeAsync's result for the same three arguments.
         */
        fun decodeAsync(context: Context?, raw: String?, key: String?) = Coder.decodeAsync(context, raw, key)
    }

    /** Encrypts log payloads with the named key, with or without the header. */
    object AesEncryptor {
        /**
         * Suspends, but calls Coder.encodeSync on the caller's own dispatcher without switching
         * threads.
         */
        suspend fun encrypt(context: Context?, text: String?, key: String?, withHead: Boolean): String =
            Coder.encodeSync(context, text, key, withHead)
    }
}
