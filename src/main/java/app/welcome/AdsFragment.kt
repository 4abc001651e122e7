/*
 * Shows the ads layout of the welcome flow, and when the enter button is tapped it moves the user
 * to the home screen. The WelcomeViewModel is shared with the host activity through
 * getViewModelFactory, but nothing here reads it.
 */
package app.welcome

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.base.BaseFragment
import app.common.ViewIds
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.welcome.WelcomeViewModel

class AdsFragment : BaseFragment() {

    private val viewModel: WelcomeViewModel by activityViewModels { getViewModelFactory() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_ads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts HomeActivity and then finishes the host activity, so pressing back does not
        // return to the welcome screens.
        requireView().findViewById<TextView>(ViewIds.enterButton).setOnClickListener {
            startActivity(Intent(context, HomeActivity::class.java))
            activity?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
