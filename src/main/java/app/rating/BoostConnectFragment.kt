/*
 * Presents a full-screen dialog offering a boost and reports the user's choice to a caller through
 * a Channel<Int> handed in by newInstance. Each of the three buttons offers a code to that
 * channel, logs an analytics event with value 2 and then dismisses: 1 for boost, 2 for skip, 3 for
 * close. show is overridden to set DialogFragment's private shown flags by reflection before
 * adding the fragment in its own transaction.
 */
package app.rating

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.analysis.AnalysisRepository
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R
import res.ViewIds
import kotlinx.coroutines.channels.Channel

class BoostConnectFragment : FullScreenDialogFragment() {
    /**
     * This is null when the fragment was built without newInstance; clicks then still log and
     * dismiss but report nothing.
     */
    var resultChannel: Channel<Int>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_switch_server, container, false)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onStart() {
        super.onStart()
        // The width comes from the dialog_width dimension, truncated from float pixels to int, and
        // the height fills the parent.
        dialog?.window?.setLayout(requireContext().resources.getDimension(R.dimen.dialog_width).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setDimAmount(0.8f)
        dialog?.setCancelable(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.tv_boost).setOnClickListener {
            // offer does not suspend, so the code reaches the caller only if the channel can take
            // it at once.
            resultChannel?.offer(1)
            AnalysisRepository.getInstance().logEventValue("boost_btn_true", 2)
            super.dismiss()
        }
        requireView().findViewById<TextView>(ViewIds.tv_skip_boost).setOnClickListener {
            resultChannel?.offer(2)
            AnalysisRepository.getInstance().logEventValue("boost_btn_fake", 2)
            super.dismiss()
        }
        requireView().findViewById<ImageView>(ViewIds.iv_close).setOnClickListener {
            resultChannel?.offer(3)
            AnalysisRepository.getInstance().logEventValue("boost_btn_close", 2)
            super.dismiss()
        }
        // This is logged once per view creation, before any button is pressed.
        AnalysisRepository.getInstance().logEventValue("boost_expand_premium", 2)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // Both fields are looked up reflectively on DialogFragment; if either name is
            // absent, the exception is only printed and the transaction still runs.
            val dismissed =
                DialogFragment::class.java.getDeclaredField("mDismissed")
            val shown =
                DialogFragment::class.java.getDeclaredField("mShownByMe")
            dismissed.isAccessible = true
            shown.isAccessible = true
            dismissed.setBoolean(this, false)
            shown.setBoolean(this, true)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        // This is a plain commit, so calling show after the host's state has been saved throws, as
        // it does for any fragment transaction.
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commit()
    }

    companion object Factory {
        private val TAG: String = BoostConnectFragment::class.java.simpleName

        /**
         * The channel is kept only in a field, not in the fragment's arguments.
         */
        fun newInstance(result: Channel<Int>) = BoostConnectFragment().apply {
            resultChannel = result
        }

        fun getTag() = TAG
    }
}
