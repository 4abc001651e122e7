/*
 * A cancelable dialog whose OK button and close icon both just dismiss it. onStart sizes its
 * window to the dialog_width dimension by full height and dims the content behind to 0.8. It holds
 * no state and takes no input.
 */
package app.rating

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R
import common.ViewIds

class ThanksFragment : FullScreenDialogFragment() {

    companion object {
        private val TAG: String = ThanksFragment::class.java.simpleName
        val tag: String
            get() = TAG

        fun newInstance(): ThanksFragment {
            return ThanksFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feedback_success, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Sizing happens in onStart because the dialog window exists by then.
        dialog?.window?.setLayout(
            requireContext().resources.getDimension(R.dimen.dialog_width).toInt(), ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setDimAmount(0.8f)
        dialog?.setCancelable(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two controls behave the same; neither logs nor passes a result back.
        requireView().findViewById<TextView>(ViewIds.tv_ok).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<ImageView>(ViewIds.iv_close).setOnClickListener {
            dismiss()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
