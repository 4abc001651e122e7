/*
 * Logs a quick-launch tap through BuryingPoint.quickLaunch, with the connection state and whether
 * the app sits in the first row.
 */
package app.analysis

import com.miderex.mangovpn.home.model.AppInfo

// The launcher sheet's quick-launch event, under the name LauncherAppsAdapter uses
object LauncherAnalytics {
    fun logAppClick(appInfo: AppInfo, isConnected: Boolean, isFirstRow: Boolean) =
        BuryingPoint.quickLaunch(appInfo, isConnected, isFirstRow)
}
