/*
 * Shows a non-cancelable full-screen dialog that offers a rewarded ad and reports the outcome to a
 * waiting caller through a Boolean channel. One shared instance is reused, and showWith attaches
 * the channel before the caller shows it. Each exit path (close, upgrade, missing ad or the ad
 * closing) dismisses the dialog, drains any stale channel value and offers a result. Only the
 * ad-closed path can offer true, after the listener recorded a reward. Analytics events are logged
 * on display and on watch with a value picked from HomeFragment counters.
 */
package app.servers.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.ads.Ad
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import app.base.FullScreenDialogFragment
import app.home2.HomeFragment
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.rewarded.RewardItem
import com.miderex.mangovpn.AppApplication
import kotlinx.coroutines.channels.Channel
import q9.ViewIds

class RewardedReadyFragment : FullScreenDialogFragment() {

    companion object {
        val TAG: String = RewardedReadyFragment::class.java.simpleName

        var instance: RewardedReadyFragment? = null

        /**
         * Reuses the existing instance when there is one, so a later call replaces the channel an
         * earlier caller is waiting on; nothing is displayed here.
         */
        fun showWith(resultChannel: Channel<Boolean>): RewardedReadyFragment {
            if (instance == null) {
                instance = RewardedReadyFragment()
            }

            instance!!.resultChannel = resultChannel
            return instance!!
        }

        // The names the callers (ServerDialog) use for the members above.
        fun create(resultChannel: Channel<Boolean>): RewardedReadyFragment = showWith(resultChannel)
        @JvmName("tagName")
        fun getTag(): String = TAG
        @JvmName("obtainInstance")
        fun getInstance(): RewardedReadyFragment? = instance
        @JvmName("putInstance")
        fun setInstance(fragment: RewardedReadyFragment?) { instance = fragment }
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.setLayout(requireContext().resources.getDimension(R.dimen.dialog_width).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setDimAmount(0.8f)

        // Back presses cannot close it, so a result only comes from the buttons or the ad.
        dialog?.setCancelable(false)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction: FragmentTransaction = manager.beginTransaction()
            // Queues removal of this fragment before showing it again; any exception is printed
            // and the dialog stays unshown.
            transaction.remove(this).commit()
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dialog_boost_ready, container, false)
    }

    var resultChannel: Channel<Boolean>? = null
    @JvmName("putResultChannel")
    fun setResultChannel(channel: Channel<Boolean>?) { resultChannel = channel }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppApplication.pNotificationManager?.cancel(10086)
        setupButtons()
    }

    fun setupButtons() {
        val imageClose = requireView().findViewById<ImageView>(ViewIds.buttonClose)
        imageClose.setOnClickListener {
            activity?.let {
                dismiss()

                // poll drops a value still buffered so the following offer can carry the newest
                // result; offer never suspends and simply fails if the channel stays full.
                resultChannel?.poll()
                resultChannel?.offer(false)
                rewardEarned = false
            }
        }
        requireView().findViewById<TextView>(ViewIds.opensNow).also {
            it.setOnClickListener {
                // Without a loaded scene ad the dialog closes with false instead of waiting.
                if (AdsRepository.getInstance().hasLoadedSceneAd()) {
                    AdsRepository.getInstance().showUnlockPremiumServerRewardedAd(requireActivity(), listener)
                    // The value is 1 when retryCount is 4, else 4 when pingCount is 1, else 3 when
                    // retryCount is 2, else 2; retryCount 2 with pingCount 1 gives 4.
                    AnalysisRepository.getInstance().logEventValue("premium_ready_watch", if (HomeFragment.retryCount == 4) 1 else if (HomeFragment.pingCount == 1) 4 else if (HomeFragment.retryCount == 2) 3 else 2)
                } else {
                    activity?.let {
                        dismiss()
                        resultChannel?.poll()
                        resultChannel?.offer(false)
                        rewardEarned = false
                    }
                }
            }
        }
        requireView().findViewById<TextView>(ViewIds.upgradeToPremiumText).also {
            it.setOnClickListener {
                activity?.let {
                    dismiss()
                    resultChannel?.poll()
                    resultChannel?.offer(false)
                    rewardEarned = false

                }
            }
        }

        AnalysisRepository.getInstance().logEventValue("premium_ready", if (HomeFragment.retryCount == 4) 1 else if (HomeFragment.pingCount == 1) 4 else if (HomeFragment.retryCount == 2) 3 else 2)
    }

    /**
     * Set by onUserEarnedReward, read by onAdClosed and cleared after every result so a reused
     * instance starts false.
     */
    private var rewardEarned: Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val listener: RewardListener = RewardListener()

    internal inner class RewardListener : Ad.RewardListener {
        override fun onAdLoadRetry() {
            AnalysisRepository.getInstance().logRetry(2)
        }

        override fun onAdError(errorCode: Int) {
            // An ad error sends nothing to the channel; a result only comes later from onAdClosed
            // or a button.
            RewardErrorEvent(errorCode)
        }

        override fun onAdClosed() {
            activity?.let {
                dismiss()

                // connectStep becomes 3 only when a reward was earned and retryCount is not 4.
                if (rewardEarned) {
                    if (HomeFragment.retryCount != 4) {
                        HomeFragment.connectStep = 3
                    }
                }

                AnalysisRepository.getInstance().logPing(2)
                resultChannel?.poll()
                // Offers true only if a reward arrived before the ad closed.
                resultChannel?.offer(rewardEarned)
                rewardEarned = false
            }
        }

        override fun onUserEarnedReward(item: RewardItem) {
            RewardEarnedEvent(item)
            rewardEarned = true
        }

        internal inner class RewardErrorEvent(val errorCode: Int)
        internal inner class RewardEarnedEvent(val item: RewardItem)
    }
}
