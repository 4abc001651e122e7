/*
 * Keeps the user's chosen language code in a private preferences file and applies it to contexts.
 * setLocale and setLanguage only save the code. Nothing changes on screen until init or
 * attachBaseContext runs on a context, so each attached context must pass through one of them to
 * show a new choice. One instance is shared per process, built on the application context so that
 * it never holds an activity.
 */
package locale

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * The app's chosen language: saved in its own preferences and applied to each context the
 * application and activities attach (also reached as app.sdk.SdkHolder and LanguageManager).
 */
class LocaleHelper private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("locale_helper", Context.MODE_PRIVATE)

    /** The saved language code, or null when none was chosen yet. */
    fun getLanguage(): String? = prefs.getString(KEY_LANGUAGE, null)

    /** The saved language code, else the device's. */
    fun currentLanguageCode(): String = getLanguage() ?: Locale.getDefault().language

    /**
     * Saved asynchronously with apply; the new language shows only in contexts that a later init
     * wraps.
     */
    fun setLocale(language: String) {
        prefs.edit().putString(KEY_LANGUAGE, language).apply()
    }

    fun setLanguage(language: String) = setLocale(language)

    /** Returns [context] with the saved language applied (unchanged when none is saved); the JVM
     *  default stays the device's, which DeviceInfo reports. */
    fun init(context: Context): Context {
        // With no saved code the context comes back untouched, so the device language stays in
        // force.
        val language = getLanguage() ?: return context
        val locale = Locale.forLanguageTag(language)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        // From API 24 a new configuration context carries the locale; below that the updated
        // resources of the same context carry it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.createConfigurationContext(config) else context
    }

    fun attachBaseContext(context: Context): Context = init(context)

    companion object {
        private const val KEY_LANGUAGE = "language"

        @Volatile
        private var instance: LocaleHelper? = null

        @JvmStatic
        fun getInstance(context: Context): LocaleHelper = instance ?: synchronized(LocaleHelper::class.java) {
            instance ?: LocaleHelper(context.applicationContext ?: context).also { instance = it }
        }

        @JvmStatic
        fun get(context: Context): LocaleHelper = getInstance(context)
    }
}
