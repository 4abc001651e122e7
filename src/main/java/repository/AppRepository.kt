/*
 * Checks for an install by asking the package manager for the package's info: info found means
 * installed, and NameNotFoundException means not. An empty name returns false, as does a missing
 * application context, because the null then compares unequal. isInstalled and both companion
 * getters lead to the same lazy instance.
 */
package repository

import android.content.pm.PackageManager
import com.miderex.mangovpn.AppApplication

/** Answers whether an app is installed, for the self-served ads that promote apps. */
class AppRepository private constructor() {
    fun isAppInstalled(packageName: String): Boolean {
        if (packageName.isEmpty()) return false
        return try {
            AppApplication.appContext?.packageManager?.getPackageInfo(packageName, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isInstalled(packageName: String) = isAppInstalled(packageName)

    companion object {
        @get:JvmName("instanceValue")
        private val instance by lazy { AppRepository() }

        fun get() = instance

        fun getInstance() = instance
    }
}
