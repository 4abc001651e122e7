/*
 * Finds the default home package by resolving the home intent the way the system does, and sends
 * the user to the settings screen to change it.
 */
package common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/** The default home app: which package holds it, and sending the user to change it. */
object LauncherHelper {

    /** The package of the current default launcher, or null when none is chosen. */
    fun defaultHomePackage(context: Context?): String? {
        // A null context gives null instead of throwing.
        val pm = context?.packageManager ?: return null
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // MATCH_DEFAULT_ONLY returns the activity that would handle the home press; the result is
        // null when nothing resolves.
        val info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) ?: return null
        val pkg = info.activityInfo?.packageName
        // "android" is the chooser, which means no default is set.
        return if (pkg == "android") null else pkg
    }

    /**
     * The system lets only the user change the default home app, so this opens the home settings
     * page (the app's details page when there is none) for either choice.
     */
    fun setDefaultHome(activity: Activity?, setDefault: Boolean) {
        activity ?: return
        val home = Intent(Settings.ACTION_HOME_SETTINGS)
        // Falls back to the app's details page when no activity handles the home settings action.
        val intent = if (home.resolveActivity(activity.packageManager) != null) home
        else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:${activity.packageName}"))
        // Any failure to start an activity, including when the fallback has no handler either, is
        // swallowed, and the call then does nothing.
        runCatching { activity.startActivity(intent) }
    }
}
