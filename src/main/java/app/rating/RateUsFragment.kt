/*
 * Shows a dialog of five star images and a close button, where a tap on a star selects that star
 * and every star before it and passes the count to startRatingFlow. After a 200 ms pause off the
 * main thread, the flow switches to the main thread. It then sends a rating of five through
 * rateApp and openStore, or opens FeedbackActivity for any lower rating, before it clears
 * clickGuard and dismisses the dialog. clickGuard is the state the star listeners share with that
 * flow: the first tap sets it, and every later tap is ignored until the flow resets it. The
 * companion members need no fragment instance.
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
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import app.base.FullScreenDialogFragment
import app.res.ViewIds
import app.ui.ToastHelper
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.slider.ui.activity.FeedbackActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class RateUsFragment : FullScreenDialogFragment() {

    // Blocks further star taps until the current rating has been handled
    private val clickGuard = AtomicBoolean(false)

    companion object {
        private val TAG = RateUsFragment::class.java.simpleName

        fun getTag(): String = TAG

        // No arguments are put in a Bundle, so the fragment carries no state of its own when
        // created.
        fun newInstance(): RateUsFragment {
            return RateUsFragment()
        }

        // The package name comes from the given context, so the page opened is the running app's
        // own, and RateUsDialogAction runs only if openStore finds the store activity.
        fun rateApp(context: Context) {
            val appPackageName = context.packageName
            openStore(context, appPackageName, RateUsDialogAction)
        }

        // Opens the app's page in the Play Store app, if installed; returns whether it was opened
        fun openStore(context: Context, appPackageName: String, action: () -> Unit): Boolean {
            // Stays false when the query returns an empty list or no entry belongs to the store
            // package; in that case action never runs and nothing is started.
            var storeOpened = false
            val appStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
            for (resolveInfo in context.packageManager.queryIntentActivities(appStoreIntent, 0)) {
                // Matching on the package picks the store even when other apps also handle market
                // links, and break stops at the first match so only one activity is started.
                if (resolveInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                    // The callback runs before startActivity, so for rateApp the toast is shown
                    // before the store screen opens.
                    action()
                    // An explicit component sends the intent straight to the matched activity
                    // instead of leaving the choice to the system.
                    appStoreIntent.component = ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name)
                    context.startActivity(appStoreIntent)
                    storeOpened = true
                    break
                }
            }
            return storeOpened
        }

        // A singleton function object, so it can be passed as openStore's () -> Unit action with
        // no allocation per call.
        object RateUsDialogAction : () -> Unit {
            override fun invoke() {
                showDialog()
            }

            private fun showDialog() {
                // Uses the application context from AppApplication rather than a caller's, so the
                // toast does not depend on this fragment being attached; !! throws if
                // getAppContext returns null.
                val context: Context = AppApplication.getAppContext()!!
                val toast = ToastHelper.makeRatingToast(context)
                toast.show()
            }
        }
    }

    /**
     * The dialog window exists by onStart, so its size can be set here: getDimension gives pixels
     * as a float and toInt truncates, for example 312.6 becomes 312, while the height fills the
     * parent.
     */
    override fun onStart() {
        super.onStart()

        dialog?.window?.apply {
            val width = requireContext().resources.getDimension(R.dimen.dialog_width).toInt()
            val height = ViewGroup.LayoutParams.MATCH_PARENT

            setLayout(width, height)
        }
        dialog?.window?.setDimAmount(0.8f)
        // setCancelable(true) lets the back key close the dialog as well as the close button.
        dialog?.setCancelable(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every star listener follows the same steps: claim clickGuard, select stars 1 to n,
        // deselect the rest, then start the flow with n. For example, a tap on star3 selects star1
        // to star3, clears star4 and star5 and passes 3.
        requireView().findViewById<AppCompatImageView>(ViewIds.star1).setOnClickListener {
            // compareAndSet succeeds only while the guard is false, so a second tap, even on a
            // different star, returns early and leaves the shown selection unchanged.
            if (!clickGuard.compareAndSet(false, true)) return@setOnClickListener
            requireView().findViewById<AppCompatImageView>(ViewIds.star1).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star2).isSelected = false
            requireView().findViewById<AppCompatImageView>(ViewIds.star3).isSelected = false
            requireView().findViewById<AppCompatImageView>(ViewIds.star4).isSelected = false
            requireView().findViewById<AppCompatImageView>(ViewIds.star5).isSelected = false
            // The tapped view's context is captured here and used after the delay.
            startRatingFlow(it.context, 1)
        }
        requireView().findViewById<AppCompatImageView>(ViewIds.star2).setOnClickListener {
            if (!clickGuard.compareAndSet(false, true)) return@setOnClickListener
            requireView().findViewById<AppCompatImageView>(ViewIds.star1).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star2).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star3).isSelected = false
            requireView().findViewById<AppCompatImageView>(ViewIds.star4).isSelected = false
            requireView().findViewById<AppCompatImageView>(ViewIds.star5).isSelected = false
            startRatingFlow(it.context, 2)
        }
        requireView().findViewById<AppCompatImageView>(ViewIds.star3).setOnClickListener {
            if (!clickGuard.compareAndSet(false, true)) return@setOnClickListener
            requireView().findViewById<AppCompatImageView>(ViewIds.star1).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star2).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star3).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star4).isSelected = false
            requireView().findViewById<AppCompatImageView>(ViewIds.star5).isSelected = false
            startRatingFlow(it.context, 3)
        }
        requireView().findViewById<AppCompatImageView>(ViewIds.star4).setOnClickListener {
            if (!clickGuard.compareAndSet(false, true)) return@setOnClickListener
            requireView().findViewById<AppCompatImageView>(ViewIds.star1).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star2).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star3).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star4).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star5).isSelected = false
            startRatingFlow(it.context, 4)
        }
        // Only this listener passes 5, the single value that startRatingFlow routes to the store.
        requireView().findViewById<AppCompatImageView>(ViewIds.star5).setOnClickListener {
            if (!clickGuard.compareAndSet(false, true)) return@setOnClickListener
            requireView().findViewById<AppCompatImageView>(ViewIds.star1).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star2).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star3).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star4).isSelected = true
            requireView().findViewById<AppCompatImageView>(ViewIds.star5).isSelected = true
            startRatingFlow(it.context, 5)
        }
        // Dismisses at once, without touching clickGuard or starting any flow.
        requireView().findViewById<ImageView>(ViewIds.closeButton).setOnClickListener {
            dismiss()
        }
    }

    // Five stars go to the store, anything lower opens the feedback screen
    fun startRatingFlow(context: Context?, rating: Int) {
        // The outer coroutine runs on GlobalScope's default dispatcher, so the 200 ms delay does
        // not block the main thread and the chosen stars stay visible meanwhile.
        GlobalScope.launch {
            delay(200)
            // Main.immediate moves the activity start and the dismiss onto the main thread.
            GlobalScope.launch(Dispatchers.Main.immediate) {
                // For example, rating 4 takes the else branch and opens FeedbackActivity, while
                // rating 5 calls rateApp, which opens the store only when the store app is found;
                // the dialog is dismissed in both cases.
                if (rating == 5) {
                    // Both branches use the captured context, which stays valid if the fragment
                    // has been detached during the delay, and simply skip when it is null.
                    context?.let { rateApp(it) }
                } else {
                    context?.startActivity(Intent(context, FeedbackActivity::class.java))
                }
                clickGuard.set(false)
                // The qualified this is needed because inside the coroutine plain this is the
                // CoroutineScope.
                this@RateUsFragment.dismiss()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(
            R.layout.fragment_rate_us,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
