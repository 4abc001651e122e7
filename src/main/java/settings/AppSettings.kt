/*
 * Front for app-wide settings kept in three places: the in-memory MemoryDataProvider, the
 * persistent AppPreferences, and its own app_settings preferences file. While
 * AppApplication.appContext is null, reads of its own file fall back to null, false or -1, and
 * writes do nothing. Writes use apply, so they reach disk asynchronously, though later reads in
 * the process already see them. Channel and server state go through MemoryDataProvider for this
 * run and AppPreferences across runs.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import app.data.AppPreferences
import app.data.MemoryDataProvider
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.location.model.CityAndServersVo2
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * App-level settings: the startup values kept in memory (MemoryDataProvider), those persisted in
 * AppPreferences, and a few of its own (device country, notification id, analytics switch, the
 * locale reset flag and the chosen country).
 */
object AppSettings {

    /**
     * Looked up on every access rather than cached, so it starts working as soon as the
     * application context is set, even if touched earlier.
     */
    private val prefs: SharedPreferences?
        get() = AppApplication.appContext?.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /** Background work started at app start. */
    fun getWorkDispatcher(): CoroutineContext = MemoryDataProvider.backgroundContext

    /** Connecting touches the fragments, so it runs on the main thread. */
    fun connectContext(): CoroutineContext = Dispatchers.Main

    /**
     * Set in memory for the current run and in preferences for later starts.
     */
    fun setChannel(channel: String) {
        MemoryDataProvider.setChannel(channel)
        AppPreferences.setChannel(channel)
    }

    fun setSubChannel(subChannel: String) = AppPreferences.setSubchannel(subChannel)

    /** Reads the saved server list and the last chosen city into memory. */
    fun loadServers() {
        MemoryDataProvider.getCachedAllServers()
        // A city already chosen in memory wins. The saved selection is loaded only when none is
        // there, so repeated calls never overwrite a newer in-memory choice.
        if (MemoryDataProvider.getCachedCityServers() == null) {
            MemoryDataProvider.setCachedCityServers(AppPreferences.getUserSelectServer2())
        }
    }

    fun getCachedServers(): CityAndServersVo2? = MemoryDataProvider.getCachedCityServers()

    /** The country of the chosen servers. */
    fun country(): String? = MemoryDataProvider.getCountry()

    fun localDnsList(): ArrayList<String> = MemoryDataProvider.getLocalDnsList()

    /**
     * The in-memory value wins, and AppPreferences is read only when it is null.
     */
    fun smoothCasting(): Boolean? = MemoryDataProvider.getSmoothCasting() ?: AppPreferences.isSmoothCasting()

    fun isAnalyticsDisabled(): Boolean = prefs?.getBoolean("analyticsDisabled", false) ?: false

    fun getCountryName(): String? = prefs?.getString("countryName", null)
    fun setCountryName(name: String?) = prefs?.edit()?.putString("countryName", name)?.apply()

    /** The device's country code. */
    fun getCountryCode(): String? = prefs?.getString("countryCode", null)
    fun setCountryCode(code: String?) = prefs?.edit()?.putString("countryCode", code)?.apply()

    /** -1 until one is saved. */
    fun getNotificationId(): Int = prefs?.getInt("notificationId", -1) ?: -1
    fun saveNotificationId(id: Int) = prefs?.edit()?.putInt("notificationId", id)?.apply()

    /**
     * Defaults to false, so a fresh install or a missing context reads as no reset pending.
     */
    fun isResetLocaleFlag(): Boolean = prefs?.getBoolean("resetLocale", false) ?: false
    fun setResetLocaleFlag(reset: Boolean) = prefs?.edit()?.putBoolean("resetLocale", reset)?.apply()

    /**
     * The chosen country is stored under keys separate from countryName and countryCode, so
     * setting one never changes the other.
     */
    fun getSelectedCountryName(): String? = prefs?.getString("selectedCountryName", null)
    fun setSelectedCountryName(name: String?) = prefs?.edit()?.putString("selectedCountryName", name)?.apply()

    fun getSelectedCountryCode(): String? = prefs?.getString("selectedCountryCode", null)
    fun setSelectedCountryCode(code: String?) = prefs?.edit()?.putString("selectedCountryCode", code)?.apply()
}
