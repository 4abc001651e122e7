/*
 * A dialog fragment whose whole content is the fragment_proxy_filter_tips layout. The layout is
 * inflated without attaching it to the container, so the dialog can add it itself. newInstance
 * takes no arguments and only constructs the fragment.
 */
package proxy.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.free.vpn.mango.proxy.unblock.R

/** Explains the proxy filter: the selected apps go through the VPN, at least five of them. */
class ProxyFilterTipsFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_proxy_filter_tips, container, false)

    companion object {
        fun newInstance(): ProxyFilterTipsFragment = ProxyFilterTipsFragment()
    }
}
