/*
 * Keeps one ConfigManager per process. bindContext must run before createConfigMap; until then
 * createConfigMap returns an empty map.
 */
package config

import android.content.Context
import app.firebase.FirebaseRepository

/**
 * The app's remote config: binding a context starts the Firebase config (local defaults, then the
 * remote fetch); the config map is the local defaults handed to the VPN SDK.
 */
class ConfigManager private constructor() {

    private var context: Context? = null

    fun bindContext(context: Context) {
        this.context = context
        // Every call passes the given context to initialize again.
        FirebaseRepository.getInstance().initialize(context)
    }

    fun createConfigMap(): Map<String, String> {
        val ctx = context ?: return emptyMap()
        return FirebaseRepository.getInstance().parseLocalConfig(ctx)
    }

    companion object {
        /**
         * by lazy is synchronized by default, so concurrent first calls to get still create a
         * single instance.
         */
        private val instance: ConfigManager by lazy { ConfigManager() }

        @JvmStatic
        fun get(): ConfigManager = instance
    }
}
