/*
 * Shows a dialog asking the user to enable notifications: the turn-on text dismisses the dialog
 * and then opens the system notification settings screen for this app, and the close icon only
 * dismisses it. Window width, dim level and cancelability are set in onStart, because the dialog
 * window exists only by then.
 */
package app.rating

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R

class TurnOnNotificationFragment : FullScreenDialogFragment() {

    override fun onStart() {
        super.onStart()
        // Width comes from the dialog_width dimension, truncated to whole pixels, and height fills
        // the parent.
        dialog?.window?.setLayout(
            requireContext().resources.getDimension(R.dimen.dialog_width).toInt(),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setDimAmount(0.8f)
        dialog?.setCancelable(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_turn_on_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.turnOn).setOnClickListener {
            dismiss()
            startActivity(
                Intent().apply {
                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    // The app package extra picks which app's notification settings the system
                    // screen shows.
                    putExtra(
                        Settings.EXTRA_APP_PACKAGE, context?.packageName
                    )

                })
        }
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
    }

    companion object {
        /**
         * Fragment tag taken from the simple class name.
         */
        val tag: String = TurnOnNotificationFragment::class.java.simpleName

        fun newInstance(): TurnOnNotificationFragment {
            return TurnOnNotificationFragment()
        }
    }
}
