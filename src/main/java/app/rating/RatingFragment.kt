/*
 * Shows a dialog whose rate button records the rating time in AppPreferences, tries to open the
 * running app's store page through openStore, and then dismisses itself. openStore searches the
 * activities that handle a market link for the one in the store package, runs the given callback
 * and starts that activity, returning whether it did so. The companion also holds show, which adds
 * a new instance to an activity's fragment manager under TAG, plus rateApp and two callback
 * objects that each show the rating toast.
 */
package app.rating

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import app.base.FullScreenDialogFragment
import app.data.AppPreferences
import app.res.ViewIds
import app.ui.ToastHelper
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication

class RatingFragment : FullScreenDialogFragment() {

    companion object {
        private val TAG = RatingFragment::class.java.simpleName

        /**
         * A new RatingFragment is created on every call and shown through the activity's
         * supportFragmentManager.
         */
        fun show(activity: androidx.fragment.app.FragmentActivity) {
            RatingFragment().show(activity.supportFragmentManager, TAG)
        }

        fun rateApp(context: Context) {
            val appPackageName = context.packageName
            // Passes RatingDialogAction, while the rate button passes RatingFeedbackDialogAction;
            // both callbacks show the same toast.
            openStore(context, appPackageName, RatingDialogAction)
        }

        // Opens the app's page in the Play Store app, if installed; returns whether it was opened
        fun openStore(context: Context, appPackageName: String, action: () -> Unit): Boolean {
            // Returns false when no resolved activity belongs to the store package, and then the
            // callback is never invoked.
            var storeOpened = false
            val appStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
            for (resolveInfo in context.packageManager.queryIntentActivities(appStoreIntent, 0)) {
                if (resolveInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                    // The callback runs first, so its toast appears before the store activity
                    // starts.
                    action()
                    appStoreIntent.component = ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name)
                    context.startActivity(appStoreIntent)
                    storeOpened = true
                    break
                }
            }
            return storeOpened
        }

        object RatingDialogAction : () -> Unit {
            override fun invoke() {
                showDialog()
            }

            private fun showDialog() {
                val context: Context = AppApplication.getAppContext()!!
                val toast = ToastHelper.makeRatingToast(context)
                toast.show()
            }
        }

        /**
         * Same body as RatingDialogAction, kept as a separate object for the rate button.
         */
        object RatingFeedbackDialogAction : () -> Unit {
            override fun invoke() {
                showDialog()
            }

            private fun showDialog() {
                val context: Context = AppApplication.getAppContext()!!
                val toast = ToastHelper.makeRatingToast(context)
                toast.show()
            }
        }
    }

    /**
     * Width is the dialog_width dimension truncated to whole pixels, height fills the parent, and
     * the back key may close the dialog.
     */
    override fun onStart() {
        super.onStart()

        dialog?.window?.apply {
            val width = requireContext().resources.getDimension(R.dimen.dialog_width).toInt()
            val height = ViewGroup.LayoutParams.MATCH_PARENT

            setLayout(width, height)
        }
        dialog?.window?.setDimAmount(0.8f)
        dialog?.setCancelable(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(ViewIds.closeButton).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(ViewIds.rateButton).setOnClickListener {
            val appPref = AppPreferences.instance
            // The time is saved before openStore, so it is recorded even when the store is not
            // found.
            appPref.saveRatingTime()
            val appPackageName = requireContext().packageName
            openStore(requireContext(), appPackageName, RatingFeedbackDialogAction)
            // openStore's result is discarded, so the dialog closes whether or not the store
            // opened.
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates fragment_rating without attaching it, leaving that to the fragment manager.
        return inflater.inflate(
            R.layout.fragment_rating,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
