package app.home2

import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.ads.AdsRepository
import app.base.BaseFragment
import app.common.ObjectFormatter
import app.common.ViewIds
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.util.DpConverter
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.AdSize
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.location.ui.activity.LocationActivity
import com.miderex.mangovpn.widget.BottomSheetLayout
import com.miderex.mangovpn.widget.MangoProgressView
import com.miderex.mangovpn.widget.OkConstraintLayout
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.opensource.svgaplayer.utils.SVGARange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class HomeFragment : BaseFragment() {

    private var splashVideo: SVGAVideoEntity? = null
    private var cachedTag: String? = null
    private var pictureBannerHeight = 0f
    private var endScale = 0f
    private var bannerJob: Job? = null
    private var fragments = ArrayList<BaseFragment>()
    private var isBusy = AtomicBoolean(false)

    companion object {
        private const val CONNECTING = "connecting"
        private const val CONNECTED = "connected"
        private const val UNCONNECTED = "unconnected"
        private const val START = "start"
        private const val SPLASH_VIDEO_KEY = "initMango"

        // When set, the home banner is updated while the view is set up in the connected state
        private var shouldRefreshBanner = false

        var sessionStep = 0
        val connecting = AtomicBoolean(false)
        var connectStep = 0
        var retryCount = 0
        var serverIndex = 0
        var isStartupDone = false

        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    fun openLocationPicker(defaultTab: Boolean) {
        activity?.let { hostActivity ->
            val intent = Intent(context, LocationActivity::class.java)
            if (defaultTab) {
                intent.putExtra("currentItem", 1)
            }
            hostActivity.startActivityForResult(intent, 2)
        }
    }

    /**
     * Returns the cached centre position for either the chosen banner (useEndScale) or the compact
     * picture, computing both on first use.
     */
    fun computeBannerHeight(useEndScale: Boolean = false): Float {
        if (useEndScale) {
            // A result of 0 means not yet computed, so a real height of exactly 0 is recalculated
            // on every call.
            if (endScale != 0f) return endScale
        } else if (pictureBannerHeight != 0f) {
            return pictureBannerHeight
        }

        val ctx = context ?: AppApplication.ctx() ?: return 0f
        // The root's measured size is used only once it exceeds 100 px; before layout it reads 0,
        // so the screen size is the fallback.
        val screenHeight = view?.findViewById<OkConstraintLayout>(ViewIds.homeRoot)?.height?.takeIf { it > 100 } ?: ObjectFormatter.screenHeight(ctx)
        val screenWidth = view?.findViewById<OkConstraintLayout>(ViewIds.homeRoot)?.width?.takeIf { it > 100 } ?: ObjectFormatter.screenWidth(ctx)
        val margin = ctx.resources.getDimension(R.dimen.home_margin_horizontal)
        // A cached nation score of 3 reserves a fixed 60 dp picture height instead of the adaptive
        // banner size.
        val pictureHeight = if (MemoryDataProvider.getCachedNationScore() == 3) {
            ObjectFormatter.dpToPx(ctx, 60f)
        } else {
            // The adaptive banner is sized for the width left after the horizontal margin on both
            // sides.
            val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, (screenWidth - (margin * 2)).toInt())
            ObjectFormatter.dpToPx(ctx, adSize.height.toFloat())
        }
        val videoHeight = ctx.resources.getDimension(R.dimen.home_banner_video_height)
        val pictureFullHeight = ctx.resources.getDimension(R.dimen.home_banner_picture_height)
        // This is the space left between the bottom of the boost layout and the collapsed launcher
        // layout, in px. The boost layout must already be laid out, or the non-null assertion
        // throws.
        val targetAdHeight = screenHeight - ctx.resources.getDimension(R.dimen.home_launcher_layout_collapsed_height) - view?.findViewById<View>(ViewIds.layoutBoost)!!.bottom
        // Picks the tallest banner form that fits the space and records it as the ads scene tag: 3
        // video, 2 full picture, 1 compact picture, -1 none.
        val targetHeight = when {
            targetAdHeight > videoHeight -> {
                AdsRepository.getInstance().sceneTag = 3
                videoHeight
            }
            targetAdHeight > pictureFullHeight -> {
                AdsRepository.getInstance().sceneTag = 2
                pictureFullHeight
            }
            targetAdHeight > pictureHeight -> {
                AdsRepository.getInstance().sceneTag = 1
                pictureHeight
            }
            else -> {
                AdsRepository.getInstance().sceneTag = -1
                0f
            }
        }
        // Centres the chosen banner in the free space: with the boost bottom at 400, a space of
        // 500 and a height of 300, this gives 400 + 100 = 500.
        endScale = view?.findViewById<View>(ViewIds.layoutBoost)!!.bottom.toFloat() + (targetAdHeight - targetHeight) / 2
        // Same centring, but always for the compact picture height, whatever form was chosen.
        pictureBannerHeight = view?.findViewById<View>(ViewIds.layoutBoost)!!.bottom.toFloat() + (targetAdHeight - pictureHeight) / 2
        return if (useEndScale) endScale else pictureBannerHeight
    }

    /**
     * Plays the animation segment for the given state and remembers the state in cachedTag.
     */
    private fun showConnectionState(state: String) {
        cachedTag = state

        // Stops the running segment first so the new range and loop settings take effect from a
        // clean start.
        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.stopAnimation()

        if (splashVideo != null) {
            view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setVideoItem(splashVideo)
            when (state) {
                CONNECTING -> {
                    // loops = 0 makes the segment repeat until the next state change.
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 0
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.clearsAfterStop = true
                    val range = SVGARange(62, 20)
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
                }
                CONNECTED -> {
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 0
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.clearsAfterStop = true
                    val range = SVGARange(98, 64)
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
                }
                // Unlike connecting and connected, clearsAfterStop is left as previously set here.
                UNCONNECTED -> {
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 0
                    val range = SVGARange(42, 15)
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
                }
                START -> {
                    // The start segment plays once and keeps its last frame so the handoff to the
                    // next state shows no blank frame.
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 1
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.clearsAfterStop = false
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setCallback(object : SVGACallback {
                        // When the start segment ends, the state is read again from the
                        // repository, since it may have changed during the intro.
                        override fun onFinished() {
                            if (MangoRepository.getInstance().isConnected()) {
                                showConnectionState(CONNECTED)
                            } else if (MangoRepository.getInstance().isConnecting()) {
                                showConnectionState(CONNECTING)
                            } else {
                                showConnectionState(UNCONNECTED)
                            }
                            // The callback is cleared so later segments do not trigger this
                            // handoff again.
                            view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setCallback(null)
                            premiumFlag = false
                        }
                        override fun onRepeat() { }
                        override fun onPause() { }
                        override fun onStep(frame: Int, percentage: Double) { }
                    })
                    val range = SVGARange(0, 58)
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
                }
            }
        } else {
            // The animation is not loaded yet: decode it once the view has its size, then play the state
            view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                // Runs before the first draw so the parser gets the view's real size; a size of 0
                // is passed if the view is gone.
                override fun onPreDraw(): Boolean {
                    val parser = SVGAParser.shareParser()
                    val frameWidth = view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.width ?: 0
                    parser.setFrameSize(frameWidth, view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.height ?: 0)
                    parser.decodeFromAssets(SPLASH_VIDEO_KEY, object : SVGAParser.ParseCompletion {
                        override fun onComplete(videoItem: SVGAVideoEntity) {
                            splashVideo = videoItem
                            // Decoding may complete off the main thread, so view changes are
                            // posted to the main dispatcher.
                            GlobalScope.launch(Dispatchers.Main) {
                                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setVideoItem(videoItem)
                                when (state) {
                                    CONNECTING -> {
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 0
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.clearsAfterStop = true
                                        val range = SVGARange(62, 20)
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
                                    }
                                    CONNECTED -> {
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 0
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.clearsAfterStop = true
                                        val range = SVGARange(98, 64)
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
                                    }
                                    UNCONNECTED -> {
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 0
                                        val range = SVGARange(42, 15)
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
                                    }
                                    START -> {
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 1
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.clearsAfterStop = false
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setCallback(object : SVGACallback {
                                            override fun onFinished() {
                                                if (MangoRepository.getInstance().isConnected()) {
                                                    showConnectionState(CONNECTED)
                                                } else if (MangoRepository.getInstance().isConnecting()) {
                                                    showConnectionState(CONNECTING)
                                                } else {
                                                    showConnectionState(UNCONNECTED)
                                                }
                                                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setCallback(null)
                                                premiumFlag = false
                                            }
                                            override fun onPause() { }
                                            override fun onRepeat() { }
                                            override fun onStep(frame: Int, percentage: Double) { }
                                        })
                                        val range = SVGARange(0, 58)
                                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
                                    }
                                }
                            }
                        }

                        // A decode error leaves the view empty and splashVideo null, so the next
                        // call tries decoding again.
                        override fun onError() { }
                    })
                    // The listener removes itself so decoding happens once per call. Returning
                    // false skips this frame.
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.viewTreeObserver?.removeOnPreDrawListener(this)
                    return false
                }
            })
        }
    }

    override fun initViews() {
        // Mirror icons for RTL support
        view?.findViewById<AppCompatImageView>(ViewIds.chooseLocationArrow)!!.drawable?.isAutoMirrored = true
        view?.findViewById<ImageView>(ViewIds.chooseLocation)!!.drawable?.isAutoMirrored = true

        // Initialize animation parser
        SVGAParser.shareParser().init(AppApplication.ctx()!!)

        // Configure progress view layout
        val progressView = view?.findViewById<MangoProgressView>(ViewIds.progressView)!!
        val layoutParams = progressView.layoutParams
        // The width fits three icons plus the padding on two sides, converted from dp.
        layoutParams.width = DpConverter.dpToPx(context, (MangoProgressView.iconSize * 3) + (MangoProgressView.padding * 2))
        layoutParams.height = DpConverter.dpToPx(context, MangoProgressView.iconSize)
        progressView.layoutParams = layoutParams

        // Update UI based on connection state
        if (MangoRepository.getInstance().isConnected()) {
            view?.findViewById<TextView>(ViewIds.connectButton)?.text = getString(R.string.start_view_button_stop)
            if (view?.findViewById<View>(ViewIds.layoutBoost)?.visibility != View.VISIBLE) {
                view?.findViewById<View>(ViewIds.layoutBoost)?.visibility = View.VISIBLE
            }
            if (view?.findViewById<FrameLayout>(ViewIds.frameLayout)?.visibility != View.VISIBLE) {
                view?.findViewById<FrameLayout>(ViewIds.frameLayout)?.visibility = View.VISIBLE
            }
            // pingServer runs on a background coroutine so setup of the view is not blocked.
            GlobalScope.launch {
                pingServer()
            }
            // The banner is only updated here when the connected state and the flag are both set.
            if (shouldRefreshBanner) {
                updateHomeBanner(false)
            }
        }

        // Pre-draw listener for banner layout and the start animation
        view?.findViewById<OkConstraintLayout>(ViewIds.homeRoot)?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (isStartupDone) {
                    isStartupDone = false
                }
                if (isServerPremium()) {
                    computeBannerHeight()
                }
                showConnectionState(START)
                view?.findViewById<OkConstraintLayout>(ViewIds.homeRoot)?.viewTreeObserver?.removeOnPreDrawListener(this)
                // One-shot: the listener is removed, and this frame is skipped so the next draw
                // uses the new layout.
                return false
            }
        })
    }

    fun cancelJob() {
        bannerJob?.cancel()
    }

    fun dismissBottomSheet() {
        if (view?.findViewById<BottomSheetLayout>(ViewIds.bottomSheet)?.isExpanded() == true) {
            (fragments.get(0) as? LauncherFragment)?.scrollToTop()
            view?.findViewById<BottomSheetLayout>(ViewIds.bottomSheet)?.collapse()
        }
    }
}
