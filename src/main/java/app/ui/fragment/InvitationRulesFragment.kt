/*
 * Shows the invitation rules screen by inflating a fixed layout. The view-created and destroy-view
 * overrides only call through to BaseFragment. newInstance builds the fragment with no arguments.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import com.free.vpn.mango.proxy.unblock.R

class InvitationRulesFragment : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_invitation_rules, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = InvitationRulesFragment::class.java.simpleName

        @JvmStatic
        fun newInstance() = InvitationRulesFragment()
    }
}
