/*
 * Shows a full-screen dialog that offers a rewarded ad to unlock a premium server and reports the
 * outcome as an Int on resultChannel. Taps on the reward button depend on state: a loaded ad is
 * shown at once, otherwise a loading phase starts. In that phase a rotation animator checks
 * AdsRepository on each repeat and either shows the ad or ends in the failure state. The close and
 * skip buttons and the ad's close callback each dismiss the dialog and replace any waiting channel
 * value: 1 after an earned reward, 4 on skip, 0 on close in state 1, 2 otherwise. One shared
 * instance is reused through create.
 */
package app.servers.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import app.ViewIds
import app.ads.Ad
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import app.base.FullScreenDialogFragment
import app.home2.HomeFragment
import app.location.RewardedObserve
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.rewarded.RewardItem
import kotlinx.coroutines.channels.Channel

class RewardedFragment : FullScreenDialogFragment() {
    /**
     * 0 selects the variant with the skip button and its own texts, and moves ad preloading from
     * onViewCreated to the first reward tap; any other value is logged as 1 in analytics.
     */
    private var pageSource: Int = 0
    // 1: waiting for a click, 2: loading the rewarded ad, 3: loading failed
    private var state = 1
    /**
     * These three animators are built once by startLoadingAnimations, and the ?. calls elsewhere
     * make them no-ops after cancelAnimators sets them to null.
     */
    private var loadingAnimator: ValueAnimator? = null
    private var loadedAnimator: ValueAnimator? = null
    private var rotationAnimator: ObjectAnimator? = null
    /**
     * Receives one result code per dismissal; create sets it before the dialog is shown.
     */
    var resultChannel: Channel<Int>? = null
    /**
     * The JVM name keeps this function from clashing with the setter generated for the public
     * resultChannel property.
     */
    @JvmName("putResultChannel")
    fun setResultChannel(channel: Channel<Int>?) { resultChannel = channel }
    /**
     * Set by onUserEarnedReward and read in onAdClosed to tell a finished reward from an early
     * close; every dismissal path resets it.
     */
    private var rewardEarned: Boolean = false

    companion object Factory {

        /**
         * Shared across calls, so a later create returns the same fragment, and fields other than
         * the channel and pageSource carry over from its previous use.
         */
        var instance: RewardedFragment? = null
        val TAG: String = RewardedFragment::class.java.simpleName

        // Reuses the single shared instance
        fun create(result: Channel<Int>, from: Int): RewardedFragment {
            if (instance == null) {
                instance = RewardedFragment()
            }
            // The channel and page source are overwritten on every call, even when the instance
            // already existed.
            instance!!.resultChannel = result
            instance!!.pageSource = from
            return instance!!
        }

        // The names the callers (UnlockServerDialog) use for instance and TAG.
        @JvmName("obtainInstance")
        fun getInstance(): RewardedFragment? = instance
        /**
         * As with putResultChannel, these JVM names avoid clashing with the accessors generated
         * for the instance and TAG properties.
         */
        @JvmName("putInstance")
        fun setInstance(fragment: RewardedFragment?) { instance = fragment }
        @JvmName("tagName")
        fun getTAG(): String = TAG
    }

    /**
     * Passed to showUnlockPremiumServerRewardedAd; its callbacks run when the ad is shown, fails,
     * pays out and closes.
     */
    private var rewardListener = object : Ad.RewardListener {
        override fun onAdClosed() {
            // Without an earned reward, the close is routed through the close button handler,
            // which sends 0 because state was just reset to 1.
            if (activity == null || !rewardEarned) {
                state = 1
                view?.findViewById<ImageView>(ViewIds.iv_close)?.callOnClick()
            } else {
                // Reward earned: dismisses, logs, sends 1 and resets the flag and state so the
                // reused instance starts clean next time.
                dismissAllowingStateLoss()
                AnalysisRepository.getInstance().logPing(1)
                // poll drops any value still waiting so the new code takes its place; offer never
                // suspends and returns false if the channel has no room.
                resultChannel?.poll()
                resultChannel?.offer(1)
                rewardEarned = false
                state = 1
                // setConnectStep is skipped only when HomeFragment.retryCount is exactly 4.
                if (HomeFragment.retryCount != 4) {
                    HomeFragment.setConnectStep(pageSource)
                }
            }
        }

        override fun onAdShown() {
            AnalysisRepository.getInstance().logAdShown(1)
        }

        override fun onAdError(errorCode: Int) {
            AdErrorEvent(errorCode)
        }

        override fun onUserEarnedReward(reward: RewardItem) {
            RewardEarnedEvent(reward)
            // Only this flag decides, at onAdClosed, whether the close counts as success.
            rewardEarned = true
        }
    }

    /**
     * Cancels before clearing so running animators stop; later start, pause and resume calls
     * through ?. then do nothing.
     */
    private fun cancelAnimators() {
        loadingAnimator?.cancel()
        loadedAnimator?.cancel()
        rotationAnimator?.cancel()
        loadingAnimator = null
        loadedAnimator = null
        rotationAnimator = null
    }

    /**
     * The shared instance may still be attached from an earlier show, so it is removed in its own
     * transaction first; any exception, such as a commit after the state was saved, is printed and
     * show gives up.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction = manager.beginTransaction().remove(this)
            transaction.commit()
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        // Width comes from the dialog_width dimension and height fills the screen, with the
        // background dimmed to 80%.
        dialog?.window?.setLayout(resources.getDimension(R.dimen.dialog_width).toInt(), WindowManager.LayoutParams.MATCH_PARENT)
        dialog?.window?.setDimAmount(0.8f)
        // Back presses and outside taps cannot dismiss it; only the buttons and the ad listener
        // end the dialog.
        dialog?.setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logs 0 for pageSource 0 and 1 for any other source.
        AnalysisRepository.getInstance().logStep(if (pageSource == 0) 0 else 1)
        // Builds the animators before any click handler can start them.
        startLoadingAnimations()
        // Closing reports 0 when no load was started (state 1) and 2 during loading or after a
        // failure, then resets state for the reused instance.
        view?.findViewById<ImageView>(ViewIds.iv_close)?.setOnClickListener {
            if (activity != null) {
                cancelAnimators()
            }
            dismissAllowingStateLoss()
            resultChannel?.poll()
            resultChannel?.offer(if (state == 1) 0 else 2)
            rewardEarned = false
            state = 1
        }
        // Skip reports 4 whatever the state; the button is only made visible for pageSource 0.
        view?.findViewById<TextView>(ViewIds.tv_skip)?.setOnClickListener {
            if (activity != null) {
                cancelAnimators()
            }
            dismissAllowingStateLoss()
            resultChannel?.poll()
            resultChannel?.offer(4)
            rewardEarned = false
            state = 1

        }
        // Taps in state 2 are ignored, and loadingAnimator also disables the button while loading.
        view?.findViewById<ConstraintLayout>(ViewIds.cl_reward)?.setOnClickListener {
            when (state) {
                1 -> {
                    // For pageSource 0, loading is only requested here, on the first tap; other
                    // sources request it in onViewCreated.
                    if (pageSource == 0) {
                        AdsRepository.getInstance().preloadPremiumAds()
                        RewardedObserve.instance.getReward()
                    }
                    if (AdsRepository.getInstance().hasLoadedSceneAd()) {
                        AdsRepository.getInstance().showUnlockPremiumServerRewardedAd(requireActivity(), rewardListener)
                    } else {
                        // Example: with no ad ready, state becomes 2, the button is disabled and
                        // its label crossfades to the loading text; at the crossfade's midpoint,
                        // after 500 ms, the rotation animator starts polling for the ad.
                        state = 2
                        loadingAnimator?.start()
                        view!!.findViewById<TextView>(ViewIds.tv_rewarded).crossfadeText(
                            if (pageSource == 0) resources.getString(R.string.yes_continue_use) else resources.getString(R.string.use_it_now),
                            resources.getString(R.string.rewarded_loading)
                        )
                    }
                    // Logged on every state-1 tap, whether or not an ad was ready.
                    AnalysisRepository.getInstance().logEventValue("premium_unblock", if (pageSource == 0) 0 else 1)
                }
                // After a failed load, a second tap shows the ad if it has arrived meanwhile;
                // otherwise it logs the failure and closes, which reports 2.
                3 -> {
                    if (AdsRepository.getInstance().hasLoadedSceneAd()) {
                        AdsRepository.getInstance().showUnlockPremiumServerRewardedAd(requireActivity(), rewardListener)
                    } else {
                        AnalysisRepository.getInstance().logEventValue("premium_unblock_failed", if (pageSource == 0) 0 else 1)
                        view?.findViewById<ImageView>(ViewIds.iv_close)?.callOnClick()
                    }
                }
                else -> {}
            }
        }

        // Read once here; the pageSource 0 branch does not use it.
        val hasLoaded = AdsRepository.getInstance().hasLoadedSceneAd()
        // pageSource 0 shows the skip button and its own texts; other sources show a ready message
        // when an ad is loaded, or start loading one.
        if (pageSource == 0) {
            view?.findViewById<TextView>(ViewIds.tv_skip)?.visibility = View.VISIBLE
            context?.getString(R.string.yes_continue_use)?.let {
                view?.findViewById<TextView>(ViewIds.tv_rewarded)?.text = it
            }
            context?.getString(R.string.premium_server)?.let {
                view?.findViewById<TextView>(ViewIds.tv_turn_on_title)?.text = it
            }
            context?.getString(R.string.home_unlock_server_content)?.let {
                view?.findViewById<TextView>(ViewIds.tv_turn_on_content)?.text = it
            }
        } else if (hasLoaded) {
            view!!.findViewById<TextView>(ViewIds.tv_turn_on_content).text =
                getString(R.string.video_is_ready)
        } else {
            AdsRepository.getInstance().preloadPremiumAds()
            RewardedObserve.instance.getReward()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dialog_unlock_server, container, false)
    }

    /**
     * Stops animators whose listeners read the fragment's views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelAnimators()
    }

    /**
     * Pausing here and resuming in onResume keeps animation progress, including the rotation's
     * repeat count, while the dialog is in the background.
     */
    override fun onPause() {
        super.onPause()
        loadingAnimator?.pause()
        loadedAnimator?.pause()
        rotationAnimator?.pause()
    }

    override fun onResume() {
        super.onResume()
        loadingAnimator?.resume()
        loadedAnimator?.resume()
        rotationAnimator?.resume()
    }

    /**
     * Fades the receiver out, swaps text1 for text2 at the midpoint and fades it back in;
     * imageView, when given, fades in step with the text.
     */
    private fun TextView?.crossfadeText(text1: String?, text2: String?, imageView: ImageView? = null, firstDrawable: Drawable? = null, secondDrawable: Drawable? = null) {
        // Runs from 1 to 0 over 500 ms, then reverses once: 1 s in all, with alpha going 1 → 0 → 1
        // and the repeat callback firing at 500 ms.
        val crossfadeAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            repeatMode = ValueAnimator.REVERSE
            repeatCount = 1
            duration = 500
            interpolator = LinearInterpolator()

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The close button stays disabled for the whole crossfade and is re-enabled
                    // when it ends.
                    view?.findViewById<ImageView>(ViewIds.iv_close)?.isEnabled = false
                    this@crossfadeText?.text = text1
                }

                override fun onAnimationRepeat(animation: Animator) = Unit
                override fun onAnimationEnd(animation: Animator) = Unit
                override fun onAnimationCancel(animation: Animator) = Unit
            })

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit
                override fun onAnimationEnd(animation: Animator) = Unit
                override fun onAnimationCancel(animation: Animator) = Unit
                // At the midpoint the label changes and the spinner appears; the rotation starts
                // only in the loading state, so crossfades run from the rotation's end listener
                // stop it instead.
                override fun onAnimationRepeat(animation: Animator) {
                    this@crossfadeText?.text = text2
                    if (view?.findViewById<ImageView>(ViewIds.iv_loading)?.visibility != View.VISIBLE) {
                        view?.findViewById<ImageView>(ViewIds.iv_loading)?.visibility = View.VISIBLE
                    }
                    if (state == 2) {
                        rotationAnimator?.start()
                    } else {
                        if (rotationAnimator?.isRunning == true) rotationAnimator?.cancel()
                    }
                }
            })

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit
                override fun onAnimationEnd(animation: Animator) {
                    view?.findViewById<ImageView>(ViewIds.iv_close)?.isEnabled = true
                }

                override fun onAnimationCancel(animation: Animator) = Unit
                override fun onAnimationRepeat(animation: Animator) = Unit
            })

            // 每一帧更新时的回调
            addUpdateListener { animation ->
                val alpha = animation.animatedValue as Float
                val fraction = animation.animatedFraction
                // The text and the optional image get the same alpha on each frame.
                this@crossfadeText?.alpha = alpha
                imageView?.alpha = alpha

            }
        }
        crossfadeAnimator.start()
    }

    /**
     * Returns false when isAdded is false, leaving the views untouched.
     */
    fun updateTurnOnText(): Boolean {
        if (!isAdded) {
            return false
        }
        // pageSource 0 only sets the title; other sources also say the video is ready.
        if (pageSource == 0) {
            view!!.findViewById<TextView>(ViewIds.tv_turn_on_title).text =
                getString(R.string.premium_server)
        } else {
            view!!.findViewById<TextView>(ViewIds.tv_turn_on_content).text =
                getString(R.string.video_is_ready)
            view!!.findViewById<TextView>(ViewIds.tv_turn_on_title).text =
                getString(R.string.unblock_server)
        }
        return true
    }

    /**
     * Creates the three animators without starting them: the reward tap starts loadingAnimator,
     * the crossfade starts the rotation, and the rotation's end starts loadedAnimator.
     */
    private fun startLoadingAnimations() {
        // Disables the reward button when it starts and sets the loading background when it ends
        // after 500 ms.
        loadingAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 500
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) = Unit
                override fun onAnimationEnd(animation: Animator) = Unit

                override fun onAnimationCancel(animation: Animator) = Unit

                override fun onAnimationStart(animation: Animator) {
                    view?.findViewById<ConstraintLayout>(ViewIds.cl_reward)?.isEnabled = false
                }
            })

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit
                override fun onAnimationRepeat(animation: Animator) = Unit
                override fun onAnimationEnd(animation: Animator) {
                    view?.findViewById<ConstraintLayout>(ViewIds.cl_reward)?.setBackgroundResource(R.drawable.bg_reward_loading_btn)
                }

                override fun onAnimationCancel(animation: Animator) = Unit
            })
        }
        // Restores the button: enables it, hides the spinner and sets the loaded background.
        loadedAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 500
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit
                override fun onAnimationRepeat(animation: Animator) = Unit
                override fun onAnimationEnd(animation: Animator) {
                    view?.findViewById<ConstraintLayout>(ViewIds.cl_reward)?.isEnabled = true
                    if (view?.findViewById<ImageView>(ViewIds.iv_loading)?.visibility == View.VISIBLE) {
                        view?.findViewById<ImageView>(ViewIds.iv_loading)?.visibility = View.GONE
                    }
                    view?.findViewById<ConstraintLayout>(ViewIds.cl_reward)?.setBackgroundResource(R.drawable.bg_reward_loaded_btn)
                }

                override fun onAnimationCancel(animation: Animator) = Unit
            })

        }
        // Captured by the rotation listeners: reset at start, set true on a repeat that finds an
        // ad, and read at the end to choose success or failure.
        var useNow = false
        // The target view is resolved now. At 800 ms per turn, 10 repeats give 11 turns, about 8.8
        // s, with 10 ad checks before failing.
        rotationAnimator = ObjectAnimator.ofFloat(view?.findViewById<ImageView>(ViewIds.iv_loading), "rotation", 0f, 360f).apply {
            duration = 800
            interpolator = LinearInterpolator()
            repeatMode = ValueAnimator.RESTART
            repeatCount = 10
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    useNow = false
                }

                override fun onAnimationEnd(animation: Animator) = Unit
                override fun onAnimationCancel(animation: Animator) = Unit
                override fun onAnimationRepeat(animation: Animator) = Unit
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit
                override fun onAnimationRepeat(animation: Animator) = Unit
                // Runs both when the 11 turns finish and after cancel(), since cancel() also
                // triggers onAnimationEnd.
                override fun onAnimationEnd(animation: Animator) {
                    if (useNow) {
                        state = 1
                        view!!.findViewById<TextView>(ViewIds.tv_rewarded).crossfadeText(
                            resources.getString(R.string.rewarded_loading),
                            resources.getString(R.string.use_it_now)
                        )
                    } else {
                        // No ad in time: state 3 makes the next tap retry or close, and the texts
                        // announce the failure.
                        state = 3
                        view?.findViewById<TextView>(ViewIds.tv_turn_on_title)?.text = getString(R.string.load_failure)
                        view?.findViewById<TextView>(ViewIds.tv_turn_on_content)?.text = getString(R.string.unblock_server_content_ready)
                        view!!.findViewById<TextView>(ViewIds.tv_rewarded).crossfadeText(
                            resources.getString(R.string.rewarded_loading),
                            resources.getString(R.string.ok)
                        )
                    }
                    // Runs in both cases to re-enable the button and hide the spinner.
                    loadedAnimator?.start()
                }

                override fun onAnimationCancel(animation: Animator) = Unit
            })

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit
                override fun onAnimationEnd(animation: Animator) = Unit
                override fun onAnimationCancel(animation: Animator) = Unit
                override fun onAnimationRepeat(animation: Animator) {
                    // On each repeat, every 800 ms, checks for a loaded ad.
                    val instance = AdsRepository.getInstance()
                    val hasReward = instance.hasLoadedSceneAd()
                    PremiumStateEvent(hasReward)
                    if (hasReward) {
                        useNow = true
                        // Cancelling first makes the end listener see useNow as true and set state
                        // 1 before the ad is shown.
                        cancel()
                        AdsRepository.getInstance().showUnlockPremiumServerRewardedAd(requireActivity(), rewardListener)
                    }
                }
            })
        }
    }

}
