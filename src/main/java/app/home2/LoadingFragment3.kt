/*
 * Shows a full-screen loading dialog that cannot be cancelled. It plays an SVGA animation from
 * assets and counts down in four steps over a caller-given time, then dismisses itself.
 * newInstance stores the duration, and onStart sizes and locks the window. onViewCreated sets up
 * the animation and starts a main-thread coroutine that updates the countdown text, and
 * onDestroyView stops the animation. The animation is decoded only after the first pre-draw pass,
 * so the frame size matches the laid-out view.
 */
package app.home2

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import res.ViewIds

class LoadingFragment3 : FullScreenDialogFragment() {
    private lateinit var rootView: View
/**
 * Total time in milliseconds the dialog stays up; it is set only through newInstance and is zero
 * otherwise.
 */
private var startTime : Long =0
    companion object {
        private val  TAG: String = LoadingFragment3::class.java.simpleName

        fun getTag(): kotlin.String {
            return TAG
        }

        fun newInstance(startTime:Long): LoadingFragment3 {
            return LoadingFragment3().apply {
                this.startTime = startTime
            }
        }
    }

    override fun onStart() {
        super.onStart()
        applyStatusBarStyle(true)
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setWindowAnimations(R.style.LoadingFragmentAnimation)
        // Back presses and outside touches do not close the dialog; only the coroutine's dismiss
        // does.
        dialog?.setCancelable(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_loading_ads, container, false)
        rootView = view

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initSVGAImageRes("loadad")
        GlobalScope.launch(Dispatchers.Main) {
            // Each of the four steps lasts a quarter of startTime, truncated by integer division,
            // so the total wait can be up to 3 ms shorter than startTime.
            val time =startTime.div(4)
            for (i in 0 until 4) {
                // Shows the remaining seconds rounded up: for startTime 4000 the step is 1000 and
                // the labels read 4, 3, 2, 1; for 4002 they read 5, 4, 3, 2. The view is looked up
                // on every step because it may be gone once the fragment's view is destroyed.
                this@LoadingFragment3.view?.findViewById<TextView>(ViewIds.loadingText)?.text =
                    getString(R.string.location_loading_data, ceil((startTime - time*i) / 1000.0).toInt())
                delay(time)
            }
            LoadingFragment3.getTag()
            LoadingFragment3ScopeHolder(this)
            // The coroutine runs in GlobalScope and outlives the fragment, so dismiss is only
            // called while it is still attached to a context; the app may be in the background by
            // then, with its state saved.
            if (context != null) {
                dismissAllowingStateLoss()
            }
        }


    }
    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)?.stopAnimation(true)
    }

    private fun initSVGAImageRes(resName: String) {
        view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)?.let {
            // Decoding waits for the pre-draw pass so the view has a measured width and height to
            // pass as frame size; 0 is used for either if the view is gone.
            it.viewTreeObserver?.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    AppApplication.getAppContext()?.let {
                        val parser = SVGAParser(it)
                        parser.setFrameSize(
                            view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)?.width ?: 0,
                            view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)?.height ?: 0
                        )
                        parser.decodeFromAssets(resName, object : SVGAParser.ParseCompletion {
                            override fun onComplete(videoItem: SVGAVideoEntity) {
                                // Views are only touched on the main thread.
                                GlobalScope.launch(Dispatchers.Main) {
                                    view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)?.setVideoItem(
                                        videoItem
                                    )
                                    // Starts playback from the first frame.
                                    view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)
                                        ?.stepToFrame(0, true);
                                }
                            }

                            override fun onError() {}
                        })

                        // Removing the listener after starting the decode keeps the asset from
                        // being parsed again on later draws.
                        view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)
                            ?.viewTreeObserver?.removeOnPreDrawListener(this)
                    }

                    // Returning false cancels the current drawing pass.
                    return false
                }
            })
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Wraps the content in an AppCompat dialog with the startup theme.
        return AppCompatDialog(requireActivity(), R.style.StartUpPageTheme);
    }



}
