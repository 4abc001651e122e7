/*
 * Shows a policy dialog that cannot be cancelled, with a fixed width, full height and a dimmed
 * background; its exit text closes the host activity.
 */
package app.home2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R
import res.ViewIds

class PolicyFragment : FullScreenDialogFragment() {

    companion object {
        private val TAG: String = PolicyFragment::class.java.simpleName

        fun newInstance(): PolicyFragment = PolicyFragment()
    }

    override fun onStart() {
        super.onStart()
        // Width comes from a dimension resource and height fills the screen.
        dialog?.window?.setLayout(
            requireContext().resources.getDimension(R.dimen.dialog_width).toInt(),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Darkens the screen behind the dialog to 80%.
        dialog?.window?.setDimAmount(0.8f)
        // Back presses and outside touches do nothing, so the exit text is the only way out shown
        // here.
        dialog?.setCancelable(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.exitText).setOnClickListener {
            // Finishes the whole activity rather than just the dialog; does nothing if the
            // fragment is detached.
            activity?.finish()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
