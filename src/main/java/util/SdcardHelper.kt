/*
 * Detects an install on external storage and explains it to the user. getInstallerPackage returns
 * null when there is no context, the install is internal or the lookup throws. A non-null result
 * therefore both marks the SD card case and supplies the installer name that showInstallerDialog
 * puts into its message. No activity means no dialog.
 */
package util

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.fragment.app.FragmentManager
import app.home2.CommonDialogFragment
import com.free.vpn.mango.proxy.unblock.R

/**
 * The VPN cannot start while the app sits on the SD card. HomeFragment asks for the installer of
 * such an install and, when there is one, shows the "don't install on the SD card" message instead
 * of the VPN-permission explainer.
 */
object SdcardHelper {

    /** The installer's package when the app is installed on external storage, else null. */
    fun getInstallerPackage(context: Context?): String? {
        val ctx = context ?: return null
        // Infix and binds tighter than !=, so the flag is masked before the comparison.
        val onSdcard = ctx.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0
        if (!onSdcard) return null
        @Suppress("DEPRECATION")
        return runCatching { ctx.packageManager.getInstallerPackageName(ctx.packageName) }.getOrNull()
    }

    fun showInstallerDialog(activity: Activity?, installer: String, fragmentManager: FragmentManager) {
        val ctx = activity ?: return
        CommonDialogFragment.newMessageInstance(
            "546:256",
            R.drawable.bg_installing_never,
            ctx.getString(R.string.dialog_connection_fail_dont_install_on_sdcard),
            ctx.getString(R.string.dialog_connection_fail_install_on_sdcard, installer)
        ).show(fragmentManager, CommonDialogFragment.TAG)
    }
}
