/*
 * Shows a modal loading dialog with a progress bar and a message, then plays a randomly delayed
 * success or failure result. showFailed and showSuccess each launch a main-thread coroutine that
 * waits for one token from resultChannel, which onResume supplies. Only after that token arrives
 * are the progress-bar fade and the result icon scheduled. A failure pulses its icon and dismisses
 * the dialog. A success swaps the icon state, then finishes the host activity or dismisses the
 * dialog.
 */
package app.rating

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.ads.AdsRepository
import app.base.FullScreenDialogFragment
import app.home.MangoRepository
import app.res.ViewIds
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.filter.activity.ProxyFilterActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.random.Random

class LoadingFragment2 : FullScreenDialogFragment() {

    // Signalled once the fragment is resumed, so result animations only start when it is visible
    private val resultChannel = Channel<Boolean>(1)

    private var loadingText: String? = null
    /**
     * Flipped on every showSuccess, so successive successes alternate the icon between checked and
     * unchecked.
     */
    private var done = false


    override fun onResume() {
        super.onResume()
        // offer does not suspend and drops the signal if one is already pending.
        resultChannel.offer(true)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            requireContext().resources.getDimension(R.dimen.loading_fragment_width).toInt(),
            requireContext().resources.getDimension(R.dimen.loading_fragment_height).toInt()
        )
        dialog?.window?.setDimAmount(0.8f)
        // Back presses and outside taps cannot close the dialog, so only the result paths dismiss
        // it.
        dialog?.setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The text is applied once here, so setLoadingText must be called before the view is
        // created.
        requireView().findViewById<TextView>(ViewIds.tv_content)?.text = loadingText
    }



    fun setLoadingText(loadingText:String) {
        this.loadingText = loadingText
    }

    fun showFailed(failedText:String) {
        GlobalScope.launch(Dispatchers.Main) {
            var timeout: Long
            resultChannel.receive()
            // The delay is 500 to 1299 ms; for example, 500 plus a random 400 gives 900 ms before
            // the icon appears.
            timeout = 500 + Random.nextLong(800)
            view?.findViewById<ImageView>(ViewIds.iv_failed)?.postDelayed({
                view?.findViewById<ImageView>(ViewIds.iv_failed)?.visibility = View.VISIBLE
                // The icon scales 1 to 1.2 and back over 600 ms, and the dialog dismisses when the
                // animation ends.
                ObjectAnimator.ofFloat(1f, 1.2f, 1f)
                    .setDuration(600)
                    .apply {
                        addUpdateListener { animation ->
                            view?.findViewById<ImageView>(ViewIds.iv_failed)?.scaleX = animation.animatedValue as? Float ?: 1f
                            view?.findViewById<ImageView>(ViewIds.iv_failed)?.scaleY = animation.animatedValue as? Float ?: 1f
                        }
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                dismissAllowingStateLoss()
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                        })
                    }
                    .start()
                view?.findViewById<TextView>(ViewIds.tv_content)?.text = failedText
            }, timeout)
            // The fade starts 300 ms before the timeout, so with 900 ms it runs from 600 to 900 ms
            // and ends as the icon appears.
            view?.findViewById<ProgressBar>(ViewIds.progress_bar)?.animate()?.alpha(0f)?.setDuration(300)?.setStartDelay(timeout - 300)?.start()
        }
    }
    fun showSuccess(successText:String, backToMain:Boolean = true) {
        GlobalScope.launch(Dispatchers.Main) {
            var timeout: Long
            resultChannel.receive()
            done = !done
            timeout = 500 + Random.nextLong(800)
            view?.findViewById<ImageView>(ViewIds.iv_success)?.postDelayed({
                // Toggles the checked state of the icon, alternating between calls
                val state = intArrayOf(android.R.attr.state_checked * if (done) 1 else -1)
                view?.findViewById<ImageView>(ViewIds.iv_success)?.setImageState(state, true)
                view?.findViewById<TextView>(ViewIds.tv_content)?.text = successText

                // The success state stays visible for 300 ms before the dialog or activity closes.
                view?.findViewById<ImageView>(ViewIds.iv_success)?.postDelayed({
                    if (backToMain) {
                        // The interstitial is shown only while connected and only when the host is
                        // ProxyFilterActivity, and the activity finishes either way.
                        if (MangoRepository.getInstance().connected && activity?.javaClass == ProxyFilterActivity::class.java) {
                            AdsRepository.getInstance().showDefaultInterstitialAd(null)
                        }
                        activity?.finish()
                    } else {
                        dismissAllowingStateLoss()
                    }
                }, 300)
            }, timeout)
            view?.findViewById<ProgressBar>(ViewIds.progress_bar)?.animate()?.alpha(0f)?.setDuration(300)?.setStartDelay(timeout - 300)?.start()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_loading2, container, false)
    }
    companion object {

        val TAG = LoadingFragment2::class.java.simpleName

        fun newInstance() = LoadingFragment2()

        /**
         * This returns the same simple class name as TAG, for use when showing or finding the
         * dialog.
         */
        fun getTag(): String = TAG
    }
}
