/*
 * Keeps app settings and counters in one SharedPreferences held in pref, which setPreferences or
 * init must set before anything is stored; while pref is null every getter returns its default and
 * every setter does nothing. Plain values are written with apply, which updates the in-memory map
 * at once, so the next read sees them. Server choices and the server list are stored as JSON
 * through the Gson from MemoryDataProvider, with a TypeToken subclass naming each target type. The
 * properties and short functions near the top are aliases over the getters and setters below.
 */
package app.data

import android.content.SharedPreferences
import app.analysis.AdAnalytics
import com.miderex.mangovpn.location.model.AllServers2
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.sdk.exposed.model.Server
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import com.google.gson.reflect.TypeToken

object AppPreferences {

    /**
     * Public and mutable so Java callers can reach it directly; every method here goes through it
     * with safe calls.
     */
    @JvmField
    var pref: SharedPreferences? = null

    fun setPreferences(preferences: SharedPreferences?) {
        pref = preferences
    }

    // The names other files call.
    val instance: AppPreferences get() = this
    fun init(preferences: SharedPreferences?) = setPreferences(preferences)
    /**
     * JvmName on these getters keeps them from clashing with the explicit getInstallTime,
     * getBoardPlatform, getUuid and getUpgradeInfo functions, which would otherwise compile to the
     * same JVM signature.
     */
    @get:JvmName("installTimeValue") val installTime: Long get() = getInstallTime()
    @get:JvmName("boardPlatformValue") val boardPlatform: String? get() = getBoardPlatform()
    /**
     * Assigning null leaves the stored uuid unchanged, since only a non-null value reaches
     * setUuid.
     */
    @get:JvmName("uuidValue") @set:JvmName("uuidValue")
    var uuid: String?
        get() = getUuid()
        set(value) { value?.let { setUuid(it) } }
    @get:JvmName("upgradeInfoValue") val upgradeInfo: Triple<Int, Long, Int> get() = getUpgradeInfo()
    val rewardShownCount: Int get() = getCount()
    val totalVipDays: Int get() = getVu()
    fun getDeviceID(): String? = getUuid()
    fun getShareLink(): String? = getShareShortLink()
    fun saveShareLink(shortLink: String) = setShareShortLink(shortLink)
    fun onRatingShown() = saveRatingTime()
    fun getLastVersionCode(): Int = getLastAppVersionCode()
    fun getConnectCount(): Int = pref?.getInt("ConnectCount", 0) ?: 0

    /** How many starts have been counted; 0 before the first. */
    fun getOpenCount(): Long = pref?.getLong("openCount", 0L) ?: 0L
    /**
     * Read then write: the first call reads the default 0 and stores 1.
     */
    fun updateOpenCount() {
        pref?.edit()?.putLong("openCount", getOpenCount() + 1)?.apply()
    }

    // Enable Notification
    fun setEnableNotification(enableNotification: Boolean) {
        // Stored inverted as an int: 0 means enabled and 1 means disabled, so
        // getEnableNotification can use 2 for a key never written.
        pref?.edit()?.putInt("enableNotification", if (enableNotification) 0 else 1)?.apply()
    }

    /**
     * Returns null when the option was never set or the stored int is neither 0 nor 1.
     */
    fun getEnableNotification() : Boolean? {
        val value = pref?.getInt("enableNotification", 2) ?: 2

        if (value == 2) {
            return null
        } else if (value == 0) {
            return true
        } else if (value == 1) {
            return false
        }

        return null
    }

    // Install Time
    fun saveInstallTime() {
        pref?.edit()?.putLong("install", System.currentTimeMillis())?.apply()
    }

    fun getInstallTime() : Long {
        return pref?.getLong("install", 0) ?: 0
    }

    fun getBoardPlatform() : String? {
        return pref?.getString("board_platform", null) ?: return null
    }

    fun getProbability() : Int {
        // -1 marks that no probability has been saved yet.
        return pref?.getInt("probability", -1) ?: -1
    }

    fun setProbability(probability: Int) {
        pref?.edit()?.putInt("probability", probability)?.apply()
    }

    // Channel
    fun setChannel(channel: String) {
        pref?.edit()?.putString("channel", channel)?.apply()
    }

    fun getChannel() : String? {
        return pref?.getString("channel", null) ?: return null
    }

    // Subchannel
    fun setSubchannel(subchannel: String) {
        pref?.edit()?.putString("subchannel", subchannel)?.apply()
    }

    fun getSubchannel() : String? {
        return pref?.getString("subchannel", null) ?: return null
    }

    // Uuid
    fun setUuid(uuid: String) {
        // The analytics side receives the id before it is persisted here.
        AdAnalytics.setUuid(uuid)
        pref?.edit()?.putString("uuid", uuid)?.apply()
    }

    fun getUuid() : String? {
        return pref?.getString("uuid", null) ?: return null
    }

    // Ad Source Config
    fun setAdSourceConfig(adSourceConfig: String) {
        pref?.edit()?.putString("adSourceConfig", adSourceConfig)?.apply()
    }

    fun getAdSourceConfig() : String? {
        return pref?.getString("adSourceConfig", null)
    }

    // Servers
    class ServerTypeToken : TypeToken<Server>()

    /**
     * Gson writes a null server as the JSON text null, which getUserSelectServer reads back as
     * null.
     */
    fun setUserSelectServer(server: Server?) {
        pref?.edit()?.putString("UserSelectServer", MemoryDataProvider.getGson().toJson(server))?.apply()
    }

    fun getUserSelectServer() : Server? {
        val value = pref?.getString("UserSelectServer", null) ?: return null

        // Gson parse exceptions are not caught here and reach the caller.
        return MemoryDataProvider.getGson().fromJson(value, ServerTypeToken().type)
    }

    // Servers2
    class CityAndServersTypeToken : TypeToken<CityAndServersVo2>()

    fun setUserSelectServer2(vo: CityAndServersVo2?) {
        pref?.edit()?.putString("UserSelectServer2", MemoryDataProvider.getGson().toJson(vo))?.apply()
    }

    fun getUserSelectServer2() : CityAndServersVo2? {
        val value = pref?.getString("UserSelectServer2", null) ?: return null

        return MemoryDataProvider.getGson().fromJson(value, CityAndServersTypeToken().type)
    }

    /**
     * Names the same CityAndServersVo2 type as CityAndServersTypeToken, so both give an identical
     * Type.
     */
    class PremiumServerTypeToken : TypeToken<CityAndServersVo2>()

    fun setUserSelectPremiumServer(vo: CityAndServersVo2?) {
        pref?.edit()?.putString("UserSelectPremiumServer", MemoryDataProvider.getGson().toJson(vo))?.apply()
    }

    fun getUserSelectPremiumServer() : CityAndServersVo2? {
        val value = pref?.getString("UserSelectPremiumServer", null) ?: return null

        return MemoryDataProvider.getGson().fromJson(value, PremiumServerTypeToken().type)
    }

    // Premium Server
    fun setPremiumServerTime(time: Long) {
        // Saves the moment the allowance was set so getPremiumServerRemaining can subtract the
        // elapsed time, then calls MemoryDataProvider.setFirstRun(true).
        pref?.edit()?.putLong("lastPremiumServerUpdate", System.currentTimeMillis())?.apply()
        pref?.edit()?.putLong("premiumServerTime", time)?.apply()
        MemoryDataProvider.setFirstRun(true)
    }

    fun getPremiumServerRemaining() : Long {
        // With no stored update time, last is now, so nothing counts as elapsed.
        val last = pref?.getLong("lastPremiumServerUpdate", System.currentTimeMillis()) ?: System.currentTimeMillis()
        // If the clock moved back past last, max keeps passed at 0 instead of adding time.
        val passed = max(System.currentTimeMillis() - last, 0)
        val res = pref?.getLong("premiumServerTime", 0)?.minus(passed) ?: 0
        // Clamped to 0..18,000,000 ms (5 hours). Example: 3,600,000 stored 1,000,000 ms ago
        // returns 2,600,000; stored two hours ago it goes negative and returns 0; 36,000,000 just
        // stored returns 18,000,000.
        return min(5 * 60 * 60 * 1000L, max(res, 0))
    }

    fun setLastInvitationCount(lastInvitationCount: Int) {
        pref?.edit()?.putInt("lastInvitationCount", lastInvitationCount)?.apply()
    }

    fun getLastInvitationCount() : Int {
        // -1 means no count has been saved yet.
        return pref?.getInt("lastInvitationCount", -1) ?: -1
    }

    fun setPangleClickCountTotal(pangleClickCountTotal: Int) {
        pref?.edit()?.putInt("PangleClickCountTotal", pangleClickCountTotal)?.apply()
    }

    fun getPangleClickCountTotal() : Int {
        return pref?.getInt("PangleClickCountTotal", 0) ?: 0
    }

    // Vu
    fun getVu() : Int {
        return pref?.getInt("vu", 0) ?: 0
    }

    // Count
    fun incrementCount() {
        pref?.edit()?.putInt("count", getCount() + 1)?.apply()
    }

    fun clearCount() {
        // Removing the key makes getCount fall back to 0.
        pref?.edit()?.remove("count")?.apply()
    }

    fun getCount() : Int {
        return pref?.getInt("count", 0) ?: 0
    }

    // Smooth Casting
    fun setSmoothCasting(isSmoothCasting: Boolean) {
        pref?.edit()?.putBoolean("isSmoothCasting", isSmoothCasting)?.apply()
    }

    fun isSmoothCasting() : Boolean {
        return pref?.getBoolean("isSmoothCasting", false) ?: false
    }

    // Filter Apps
    fun setFilterApps(filterApps: String) {
        pref?.edit()?.putString("filterApp", filterApps)?.apply()
    }

    // Boost Premium
    fun setBoostPremium(boostPremium: Boolean) {
        pref?.edit()?.putBoolean("boostPremium", boostPremium)?.apply()
    }

    fun isBoostPremium() : Boolean {
        return pref?.getBoolean("boostPremium", false) ?: false
    }

    // Is First In App
    fun markNotFirstInApp() {
        pref?.edit()?.putBoolean("isFirstInApp", false)?.apply()
    }

    /**
     * Reading also clears the flag: while pref is set, the first call returns true and later calls
     * return false, so call it only where that first answer is used.
     */
    fun isFirstInApp() : Boolean {
        val value = pref?.getBoolean("isFirstInApp", true)

        markNotFirstInApp()

        return value ?: true
    }

    // click
    fun getClickExceedTime(): Long {
        // Without a stored value the default is recomputed from
        // MemoryDataProvider.getTomorrowMillis() on each call until setClickExceedTime saves one.
        return pref?.getLong("clickExceedTime", MemoryDataProvider.getTomorrowMillis()) ?: MemoryDataProvider.getTomorrowMillis()
    }

    fun setClickExceedTime(clickExceedTime: Long) {
        pref?.edit()?.putLong("clickExceedTime", clickExceedTime)?.apply()
    }

    fun getClickCountTotal() : Int {
        return pref?.getInt("ClickCountTotal", 0) ?: 0
    }

    fun setClickCountTotal(clickCountTotal: Int) {
        pref?.edit()?.putInt("ClickCountTotal", clickCountTotal)?.apply()
    }

    // shareShortLink
    fun getShareShortLink(): String? {
        return pref?.getString("shareShortLink", null) ?: return null
    }

    fun setShareShortLink(shortLink: String) {
        pref?.edit()?.putString("shareShortLink", shortLink)?.apply()
    }


    // isUserAutoSelect
    fun isUserAutoSelect(): Boolean {
        // Defaults to true until a choice is saved.
        return pref?.getBoolean("isUserAutoSelect", true) ?: true
    }

    fun setUserAutoSelect(isUserAutoSelect: Boolean) {
        pref?.edit()?.putBoolean("isUserAutoSelect", isUserAutoSelect)?.apply()
    }

    // rating5StartsBefore
    fun shouldShowRating(): Boolean {
        // Epoch milliseconds; the UTC zone does not change this value, only calendar fields.
        val nowTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
        val rating5StartsBefore = pref?.getLong("rating5StartsBefore", -1) ?: -1
        // True when never saved or the last save is over 604,800,000 ms (7 days) old; saved at T,
        // it turns true again only once now exceeds T + 604,800,000.
        return rating5StartsBefore == -1L || rating5StartsBefore + 7 * 24 * 60 * 60 * 1000 < nowTime
    }

    fun saveRatingTime() {
        pref?.edit()?.putLong("rating5StartsBefore", Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time)?.apply()
    }

    // upgradeVersion
    fun getUpgradeInfo(): Triple<Int, Long, Int> {
        // Defaults when nothing is stored: version 3963, last show time now, show count 0.
        val version = pref?.getInt("upgradeVersion", 3963) ?: 3963
        val upgradeLastShowTime = pref?.getLong("upgradeLastShowTime", Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time) ?: Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
        val showCount = pref?.getInt("showCount", 0) ?: 0
        return Triple(version, upgradeLastShowTime, showCount)
    }

    fun getShowCount(): Int {
        return pref?.getInt("showCount", 0) ?: 0
    }

    /**
     * Counts repeated shows of one version: with 3963 stored, calling with 3963 moves showCount 0
     * to 1, then 2; any other value, or null, resets it to 0. The version (null stored as 3963)
     * and the current time are written afterwards.
     */
    fun updateUpgradeInfo(newVersion: Int?) {
        val oldVersion = pref?.getInt("upgradeVersion", 3963) ?: 3963
        var showCount = 0
        if (newVersion != null && oldVersion == newVersion) {
            showCount = (pref?.getInt("showCount", 0) ?: 0)
            pref?.edit()?.putInt("showCount", ++showCount)?.apply()
        } else {
            pref?.edit()?.putInt("showCount", 0)?.apply()
        }

        pref?.edit()?.putInt("upgradeVersion", newVersion ?: 3963)?.apply()
        pref?.edit()?.putLong("upgradeLastShowTime", Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time)?.apply()
    }

    // Last App Version Code
    fun saveLastAppVersionCode() {
        // Stores the fixed constant 3963, not a value read at run time.
        pref?.edit()?.putInt("lastAppVersionCode", 3963)?.apply()
    }

    fun getLastAppVersionCode(): Int {
        return pref?.getInt("lastAppVersionCode", 0) ?: 0
    }

    // UsedBefore
    fun markUsedBefore() {
        pref?.edit()?.putBoolean("usedBefore", true)?.apply()
    }

    // AllServers2
    class AllServers2TypeToken : TypeToken<AllServers2>()

    fun getAllServers2() : AllServers2? {
        /**
         * Returns null when the key is absent; Gson parse exceptions reach the caller.
         */
        pref?.getString("allServers2", null)?.let {
            return MemoryDataProvider.getGson().fromJson(it, AllServers2TypeToken().type)
        }
        return null
    }

    // Today
    fun setToday(date: String) {
        pref?.edit()?.putString("today", date)?.apply()
    }

    fun getToday(): String {
        return pref?.getString("today", "") ?: ""
    }
}
