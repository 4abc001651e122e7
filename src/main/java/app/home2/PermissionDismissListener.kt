/*
 * Bridges a dialog's dismissal to shared state. Rather than acting itself, it sets a repository
 * flag that an observer elsewhere reacts to, and holds the fragment only to check that it still
 * has an activity.
 */
package app.home2

import android.content.DialogInterface
import androidx.fragment.app.Fragment
import app.home.MangoRepository

/**
 * Closing the VPN-permission explainer goes on with the permission request: HomeActivity starts
 * it when the repository's disconnectingState turns true (only while the fragment is attached).
 */
class PermissionDismissListener(private val fragment: Fragment) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (fragment.activity == null) return
        MangoRepository.getInstance().disconnectingState.value = true
    }
}
