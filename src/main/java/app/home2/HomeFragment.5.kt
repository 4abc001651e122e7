package app.home2

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.ads.AdsRepository
import app.base.BaseFragment
import app.data.MemoryDataProvider
import app.ids.ViewIds
import app.net.NetworkRepository
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.widget.MangoProgressView
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.VpnManager
import com.miderex.sdk.exposed.model.Server
import com.opensource.svgaplayer.SVGAImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class HomeFragment : BaseFragment() {

    private var isProxyActive = false
    private var hasSavedState: Boolean = false

    private lateinit var root: View
    private lateinit var cancelFlag: AtomicBoolean
    private lateinit var animationRunning: AtomicBoolean
    private lateinit var failureShown: AtomicBoolean
    private val isClicking = AtomicBoolean()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // A non-null bundle means the view is being restored, so isConnected skips re-announcing
        // the "connected" state in that case.
        hasSavedState = savedInstanceState != null
        root = inflater.inflate(R.layout.fragment_home, container, false)
        return root
    }

    fun isConnected() {
        view?.findViewById<ConstraintLayout>(ViewIds.connectLayer)?.apply {
            isClickable = true
        }

        isProxyActive = false
        isClicking.set(false)
        if (view?.findViewById<MangoProgressView>(ViewIds.progress)?.visibility == View.VISIBLE) {
            view?.findViewById<MangoProgressView>(ViewIds.progress)?.visibility =
                View.GONE
        }

        view?.findViewById<TextView>(ViewIds.statusText)?.apply {
            text = getString(R.string.start_view_button_stop)
        }
        // boostState lives in the companion object, so it is shared by every HomeFragment
        // instance; resetting it to 0 here means the boost animation plays once per set to 1.
        if (boostState == 1) {
            boostState = 0
            startBoostAnimation()
            // Shifts the animation view left by a fifth of home_start_view_width while fading to
            // half opacity; with a 200dp width that is 40dp.
            view?.findViewById<SVGAImageView>(ViewIds.animView)?.animate()?.alpha(0.5f)
                ?.translationX(-resources.getDimension(R.dimen.home_start_view_width) / 5)
                ?.setDuration(500)?.withEndAction {
                    // The return animation is started implicitly by the view on its next frame
                    view?.findViewById<SVGAImageView>(ViewIds.animView)?.animate()
                        ?.alpha(1f)?.translationX(0f)?.setDuration(500)?.withStartAction {
                            // showConnected and the "connected" tag run when the return animation
                            // starts, so they happen 500 ms after the boost begins, not
                            // immediately.
                            showConnected()
                            setCachedTag("connected")
                        }
                }?.start()
        } else {
            if (!hasSavedState) {
                showConnectionState("connected")
            }
            view?.findViewById<TextView>(ViewIds.statusText)?.apply {
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.theme_light_green
                    )
                )
            }
            view?.findViewById<TextView>(ViewIds.statusText)?.text =
                getString(R.string.start_view_button_stop)
            view?.findViewById<TextView>(ViewIds.statusText)?.animate()?.translationY(0f)
                ?.setDuration(400)?.start()
        }
        // Runs on both branches, after the boost animations have only been scheduled, so it
        // executes before any of their start or end actions.
        showConnectingState()
    }

    private fun showServerList(serverList: List<Server>) {
        // Both locals are captured by the ad callback; onRewarded must fire before onAdClosed for
        // premium servers to be kept in the list.
        var rewarded = false
        var filteredServerList = ArrayList<Server>()
        AdsRepository.instance.showUnlockPremiumServerRewardedAd(
            requireActivity(),
            object : ServerListCallback {
                override fun onAdShowFailed() {
                    SettingsActivity.launch(requireActivity())
                }

                override fun onRewarded() {
                    rewarded = true
                }

                override fun onAdClosed() {
                    // Without a reward only non-premium servers pass; if that leaves the list
                    // empty, no dialog is shown and nothing else happens.
                    serverList.forEach { server ->
                        if (rewarded || !server.isPremiumServer) {
                            filteredServerList.add(server)
                        }
                    }
                    if (filteredServerList.isNotEmpty()) {
                        ServerListDialogFragment().apply {
                            arguments = Bundle().apply {
                                putSerializable("serverList", filteredServerList)
                            }
                            dialogClickListener = object : DialogCallback {
                                override fun onClicked(which: Int) {
                                    // The clicked index is used directly into filteredServerList,
                                    // so the dialog must report positions from the same list it
                                    // was given.
                                    startConnecting(
                                        ConnectionConfig.Builder(4)
                                            .server(filteredServerList[which])
                                            .proxyHostMode(100)
                                            .localDnsList(MemoryDataProvider.psnDomains)
                                            .build(),
                                        false
                                    )
                                    setCachedTag("servers")
                                }
                            }
                        }.show(parentFragmentManager, ServerListDialogFragment.tag)
                    }
                }
            })
    }


    private fun startBoostAnimation() {
        view?.findViewById<TextView>(ViewIds.statusText)?.animate()?.alpha(0.2f)
            ?.translationY((view?.findViewById<TextView>(ViewIds.statusText)?.height?.times((0.5f))
                ?: 0f))?.setDuration(500)?.withStartAction {
                // Cross-fades the connect layer background from the selector drawable to the green
                // one over the same 500 ms as the text fade.
                ObjectAnimator.ofArgb(
                    view?.findViewById<ConstraintLayout>(ViewIds.connectLayer),
                    "backgroundResource",
                    R.drawable.bg_connect_tv_selecter,
                    R.drawable.bg_connect_tv_green
                ).apply {
                    duration = 500
                    start()
                }
            }?.withEndAction {
                view?.findViewById<TextView>(ViewIds.statusText)?.animate()?.alpha(1f)
                    ?.translationY(0f)?.setDuration(500)?.withStartAction {
                        view?.findViewById<TextView>(ViewIds.statusText)?.text =
                            getString(R.string.boost_speed)
                        view?.findViewById<TextView>(ViewIds.statusText)
                            ?.setTextColor(Color.parseColor("#669900"))
                    }?.withEndAction {
                        // showConnecting runs only after both 500 ms halves finish, about one
                        // second after the boost starts.
                        showConnecting()
                    }?.start()
            }?.start()
    }

    private fun showStopAnimation() {
        // Reverse of the boost background change: green back to the selector drawable.
        ObjectAnimator.ofArgb(
            view?.findViewById<ConstraintLayout>(ViewIds.connectLayer),
            "backgroundResource",
            R.drawable.bg_connect_tv_green,
            R.drawable.bg_connect_tv_selecter
        ).apply {
            duration = 500
            start()
        }
        view?.findViewById<TextView>(ViewIds.statusText)?.animate()?.alpha(0.5f)
            ?.setDuration(500)?.withEndAction {
                view?.findViewById<TextView>(ViewIds.statusText)?.animate()?.alpha(1f)
                    ?.setDuration(500)?.withStartAction {
                        view?.findViewById<TextView>(ViewIds.statusText)?.text =
                            getString(R.string.start_view_button_stop)
                    }?.start()
            }?.start()
    }


    private fun startConnecting(connectionConfig: ConnectionConfig?, hasRewarded: Boolean) {
        if (NetworkRepository.isNetworkAvailable()) {
            // The connect work runs off the main thread on the shared executor dispatcher and is
            // not tied to this fragment's lifecycle.
            GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
                setNotUseProxyApps()
                // If the application context is not set yet, nothing is connected and no failure
                // is reported.
                if (AppApplication.appContext != null) {
                    setConfirmShown(hasRewarded)
                    // A null config means an automatic connection: the cached random country, or
                    // "us" when none is cached, and the premium flag follows hasRewarded.
                    if (connectionConfig == null) {
                        VpnManager.INSTANCE.connect(
                            AppApplication.appContext!!, ConnectionConfig.Builder(
                                4
                            ).country(
                                MemoryDataProvider.cachedRandomCountry ?: "us"
                            ).proxyHostMode(
                                100
                            ).localDnsList(
                                MemoryDataProvider.psnDomains
                            ).isPremium(
                                hasRewarded
                            ).build()
                        )
                    } else {
                        VpnManager.INSTANCE.connect(
                            AppApplication.appContext!!, connectionConfig
                        )
                    }
                }
            }
        } else {
            // No network: report the failure on the main thread unless the state is being saved
            runBlocking(Dispatchers.Main.immediate) {
                // Showing a dialog fragment after state is saved is not allowed, so the failure
                // dialog is skipped while stateSaving is set.
                if (stateSaving.get()) return@runBlocking
                ConnectionFailDialogFragment.create(
                    context?.getString(R.string.dialog_connection_fail_content2)
                ).show(parentFragmentManager, ConnectionFailDialogFragment.tag)
            }
        }
    }

    companion object {

        /**
         * Shared across instances; 1 requests the boost animation on the next isConnected call.
         */
        private var boostState = 0

        var sessionStep = 0

        val connecting = AtomicBoolean()

        var connectStep = 0

        var retryCount = 0

        var serverIndex = 0

        var startupDone = false

        fun createHomeFragment(): HomeFragment {
            return HomeFragment()
        }
    }
}
