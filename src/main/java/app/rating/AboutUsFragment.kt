/*
 * Shows an about screen. onCreateView inflates the layout, then onViewCreated fills in the release
 * label and wires three text views: two open HtmlActivity on a bundled HTML page, and the third
 * hands the home-page action to FacebookRepository.
 */
package app.rating

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.BaseFragment
import app.promo.FacebookRepository
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.html.activity.HtmlActivity
import res.ViewIds

class AboutUsFragment : BaseFragment() {

    private lateinit var rootView: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvVersion = requireView().findViewById<TextView>(ViewIds.tv_version)
        // The literal is passed as the format argument of the version_release string; if the
        // fragment has no context the result is null and the label is set to null.
        val version = context?.resources?.getString(R.string.version_release, "Release 1.0.3963")
        tvVersion.text = version

        requireView().findViewById<TextView>(ViewIds.tv_terms_of_service).setOnClickListener {
            val intent = Intent(context, HtmlActivity::class.java)
            intent.putExtra(
            "com.miderex.core.KEY_HTML_URL", "file:///android_asset/tos.html"
            )
            startActivity(intent)
        }


        requireView().findViewById<TextView>(ViewIds.tv_privacy_policy).setOnClickListener {
            val intent = Intent(context, HtmlActivity::class.java)
            intent.putExtra(
                "com.miderex.core.KEY_HTML_URL", "file:///android_asset/policy.html"
            )
            startActivity(intent)
        }


        requireView().findViewById<TextView>(ViewIds.tv_home_page).setOnClickListener {
            // requireContext throws if the fragment is no longer attached when the click arrives.
            FacebookRepository.getInstance().toHomePage(requireContext())

        }

        setupViews()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_about_us, container, false)
        rootView = root
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupViews() {

    }

    companion object Factory {
        /**
         * The factory property returns the companion object itself.
         */
        val factory: Factory get() = this

        fun create(): AboutUsFragment {
            return AboutUsFragment()
        }
    }

}
