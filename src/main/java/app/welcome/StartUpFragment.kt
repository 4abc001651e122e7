/*
 * Plays an SVGA splash animation from the assets; when it finishes, it either shows an app-start
 * interstitial ad or tells the registered NavigationCallback to move on. onViewCreated starts
 * playback, but the animation is decoded only at the view's first pre-draw, once its size is
 * known, and it is started on the main thread. The finish callback runs its check on the IO
 * dispatcher: an ad is shown only if the ad repository is enabled and more than a day has passed
 * since install. The callback fires after that ad is dismissed, or at once when no ad is shown.
 * onDestroyView clears the listener and stops the animation.
 */
package app.welcome

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.ads.Ad
import app.ads.AdsRepository
import app.ads.HarbourAdRepository
import app.base.BaseFragment
import app.common.ViewIds
import app.data.AppPreferences
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StartUpFragment : BaseFragment() {
    interface NavigationCallback {
        fun onAnimationComplete()
    }

    /**
     * Set by the host through setListener and cleared in onDestroyView, so a navigation post that
     * runs after the view is gone reaches no one.
     */
    private var listener: NavigationCallback? = null

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_startup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so playAnimation
        // starts off the main thread.
        GlobalScope.launch {
            playAnimation("welcomeStart")
        }
    }

    private fun playAnimation(name: String) {
        val parser = SVGAParser.shareParser()
        // appContext is force-unwrapped, so playAnimation throws if the application has not set it
        // yet.
        parser.init(AppApplication.appContext!!)
        val animationViewId = ViewIds.startupAnimation
        // If the fragment's view is already gone when this runs, the safe calls skip both the
        // pre-draw listener and the finish callback, and nothing plays.
        view?.findViewById<SVGAImageView>(animationViewId)?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val parser = SVGAParser.shareParser()
                // The frame size is the view's width and height at pre-draw, falling back to 0
                // when the view is missing; for example, a 1080 by 600 view decodes at 1080x600.
                parser.setFrameSize(view?.findViewById<SVGAImageView>(animationViewId)?.width ?: 0, view?.findViewById<SVGAImageView>(animationViewId)?.height ?: 0)
                // On a decode error nothing plays, so onFinished is never called and neither is
                // the listener.
                parser.decodeFromAssets(name, object : SVGAParser.ParseCompletion {
                    override fun onComplete(videoItem: SVGAVideoEntity) {
                        // The view is touched only on the main thread. The view is looked up again
                        // because the fragment's view may have been destroyed while decoding ran.
                        GlobalScope.launch(Dispatchers.Main) {
                            view?.findViewById<SVGAImageView>(animationViewId)?.setVideoItem(videoItem)
                            view?.findViewById<SVGAImageView>(animationViewId)?.startAnimation()
                        }
                    }

                    override fun onError() {
                    }
                })

                // The listener removes itself on the first pre-draw so decoding happens only once;
                // returning false cancels that single draw pass.
                val viewTreeObserver = view?.findViewById<SVGAImageView>(animationViewId)?.viewTreeObserver
                if (viewTreeObserver != null && viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnPreDrawListener(this)
                }
                return false
            }
        })
        view?.findViewById<SVGAImageView>(animationViewId)?.callback = object : SVGACallback {
            override fun onFinished() {
                // Captured by the dismiss listener below, so that listener can unregister itself
                // and drop the reference once the ad closes.
                var currentAd: Ad? = null
                GlobalScope.launch(Dispatchers.IO) {
                    logTag()
                    // 24*60*60*1000 is 86,400,000 ms, one day. For an install at time T, an ad is
                    // considered only once the clock passes T + 86,400,000 and the repository is
                    // enabled.
                    if (HarbourAdRepository.isEnabled() && System.currentTimeMillis() > AppPreferences.instance.installTime + (24 * 60 * 60 * 1000)) {
                        // An ad is requested only while the fragment is still attached. Otherwise,
                        // as in the outer else, navigation goes ahead without an ad.
                        if (activity != null && isAdded) {
                            val adListener = object : Ad.AdListenerAdapter() {
                                // Resets AdsRepository, unregisters itself from the ad, then posts
                                // navigation, so the next screen appears only after the ad closes.
                                override fun onDismiss() {
                                    AdsRepository.reset()
                                    super.onDismiss()

                                    currentAd?.removeListener(this)
                                    currentAd = null

                                    Handler(Looper.getMainLooper()).post {
                                        listener?.onAnimationComplete()
                                    }
                                }
                            }
                            // The returned ad is stored so onDismiss can detach its listener from
                            // it.
                            currentAd = AdsRepository.instance.showAppStartInterstitialAd(adListener)
                        } else {
                            // This block runs on IO, so navigation is posted to the main looper.
                            Handler(Looper.getMainLooper()).post {
                                listener?.onAnimationComplete()
                            }
                        }
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            listener?.onAnimationComplete()
                        }
                    }
                    logTag()
                }
            }

            override fun onPause() {
            }

            override fun onRepeat() {
            }

            override fun onStep(frame: Int, percentage: Double) {
            }
        }
    }

    /**
     * The listener is read when the posted navigation runs, so it must be set by then; it is lost
     * once onDestroyView clears it.
     */
    fun setListener(animatorListener: NavigationCallback) {
        this.listener = animatorListener
    }

    /** Marks in the log where the app-start ad check begins and ends. */
    private fun logTag() {
        android.util.Log.d("StartUpFragment", "app-start ad check on " + Thread.currentThread().name)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        listener = null
        // The fragment's view is still available inside onDestroyView, so the animation view can
        // be found and its playback stopped and cleared.
        view?.findViewById<SVGAImageView>(ViewIds.startupAnimation)?.stopAnimation(true)
    }
}
