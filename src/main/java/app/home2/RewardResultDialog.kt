package app.home2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.free.vpn.mango.proxy.unblock.R

/** Tells the user how many ad-free days an invitation or a redeemed code earned. */
class RewardResultDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val days = arguments?.getInt(KEY_DAYS) ?: 0
        val text = getString(
            if (days > 1) R.string.invitation_awarded_leftover_ads_free_days
            else R.string.invitation_awarded_leftover_ads_free_day,
            days.toString()
        )
        return AlertDialog.Builder(requireContext())
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        val TAG: String = RewardResultDialog::class.java.simpleName
        val tag: String get() = TAG
        private const val KEY_DAYS = "days"

        fun newInstance(days: Int) = RewardResultDialog().apply {
            arguments = Bundle().apply { putInt(KEY_DAYS, days) }
        }
    }
}
