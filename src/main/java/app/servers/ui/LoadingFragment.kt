/*
 * Shows the loading animation layout that FreeServersFragment places over its list. stopLoading
 * starts the fade, and onStop cancels any running animations.
 */
package app.servers.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import app.res.ViewIds
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.widget.LoadingAnimationView3

class LoadingFragment : BaseFragment() {
    private lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_loading, container, false)
        return root
    }

    /**
     * Called by showContent just before this fragment is removed. It does nothing if the view is
     * gone or is not a LoadingAnimationView3.
     */
    fun stopLoading() {
        val animation = view?.findViewById<View>(ViewIds.loading_animation_view) as? LoadingAnimationView3
        animation?.startFade()
    }

    override fun onStop() {
        super.onStop()
        val animation = view?.findViewById<View>(ViewIds.loading_animation_view) as? LoadingAnimationView3
        animation?.cancelAnimations()
    }
}
