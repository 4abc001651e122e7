/*
 * Shows a full-screen loading dialog that cannot be cancelled. It plays an SVGA animation from
 * assets and dismisses itself after one wait of the caller-given length, with no countdown text.
 * newInstance stores the wait, onStart sizes the window and blocks cancelling, and onViewCreated
 * sets up the animation and launches the timer coroutine on the main thread. onDestroyView stops
 * playback. The animation is parsed at the view's first pre-draw so its measured size can serve as
 * the frame size.
 */
package app.home2

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatDialog
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import res.ViewIds

class LoadingFragment5 : FullScreenDialogFragment() {
    private lateinit var rootView: View
    /**
     * Wait in milliseconds before dismissing; when newInstance is not used it stays zero and the
     * dismiss happens as soon as the coroutine runs.
     */
    private var startTime: Long = 0

    companion object {
        private val TAG: String = LoadingFragment5::class.java.simpleName

        fun getTag(): kotlin.String {
            return TAG
        }

        fun newInstance(startTime: Long): LoadingFragment5 {
            return LoadingFragment5().apply {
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
        // Only the timer's dismiss closes the dialog.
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
            // The whole wait is one suspension; a zero or negative value returns at once.
            delay(startTime)
            LoadingFragment5.getTag()
            LoadingFragment5ScopeHolder(this)
            // The coroutine lives in GlobalScope, so it only dismisses while the fragment still
            // has a context, and allows for the app's state having been saved in the background.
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
            // Parsing is deferred to the pre-draw pass so the view's measured size is known; 0
            // stands in for width or height if the view is gone.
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
                                // Switches to the main thread before touching views.
                                GlobalScope.launch(Dispatchers.Main) {
                                    view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)?.setVideoItem(
                                        videoItem
                                    )
                                    // Starts playback from frame 0.
                                    view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)
                                        ?.stepToFrame(0, true)
                                }
                            }

                            override fun onError() {}
                        })

                        // The listener removes itself once the decode starts, so the asset is
                        // parsed only once.
                        view?.findViewById<SVGAImageView>(ViewIds.loadingSvga)
                            ?.viewTreeObserver?.removeOnPreDrawListener(this)
                    }

                    // Returning false cancels this drawing pass.
                    return false
                }
            })
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses an AppCompat dialog with the startup theme.
        return AppCompatDialog(requireActivity(), R.style.StartUpPageTheme)
    }


}
