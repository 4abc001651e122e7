/*
 * Shows an alert with the number of reward days and an OK button that only dismisses it. The count
 * travels in the fragment's arguments, so it survives recreation by the fragment manager. A null
 * count passed to newInstance is stored as 0.
 */
package reward

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.free.vpn.mango.proxy.unblock.R

/** Tells the user how many ad-free days a reward (invitees, promo code) gave them. */
class RewardResultDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are missing only when the fragment was built without newInstance, and then 0
        // days is shown.
        val days = arguments?.getInt(KEY_DAYS) ?: 0
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.reward_result_days, days))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        const val TAG = "RewardResultDialog"
        val tag: String get() = TAG
        private const val KEY_DAYS = "days"

        fun newInstance(days: Int?): RewardResultDialog = RewardResultDialog().apply {
            arguments = Bundle().apply { putInt(KEY_DAYS, days ?: 0) }
        }
    }
}
