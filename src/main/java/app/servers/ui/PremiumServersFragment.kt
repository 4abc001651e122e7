/*
 * Shows a server list behind an overlay that blocks touches until switching is unlocked, and
 * returns the chosen server to the host activity. onViewCreated adds a loading fragment, wires the
 * auto-select and ad buttons, decides whether the overlay stays, and then calls setupAdapter.
 * waitForNetCities receives the server list from the view model's channel and stores it in servers
 * and dataLoaded. Whichever of these two runs once both the data and the view exist builds or
 * updates the FreeServersAdapter, and showContent then removes the loading fragment. Picking an
 * entry writes cached flags, sets RESULT_OK with the entry under "city", and finishes the
 * activity.
 */
package app.servers.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ads.Ad
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import app.data.MemoryDataProvider
import app.home.HomeSingleToast
import app.home.MangoRepository
import app.home2.HomeFragment
import app.location.LocationViewModel
import app.location.adapter.FreeServersAdapter
import app.res.ViewIds
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.sdk.exposed.model.ServersList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

class PremiumServersFragment : BaseFragment() {

    private lateinit var root: View
    /**
     * Only updateStatus(3) sets this, to 1. Any positive value lets canSwitchServer skip its
     * connection check and makes updateStatus ignore every status except 1 and 3.
     */
    var selectedCount: Int = 0
        private set
    var loadingFragment: LoadingFragment? = null
    private var contentJob: Job? = null
    private var adapter: FreeServersAdapter? = null
    /**
     * Set by waitForNetCities once servers arrive. Until then setupAdapter does nothing.
     */
    var dataLoaded = false
    /**
     * Becomes true only at the end of onViewCreated. waitForNetCities checks it so that it never
     * builds an adapter before the RecyclerView exists.
     */
    private var viewCreated = false
    private var servers: ServersList? = null

    /**
     * The adapter receives this value when it is built, so setting it afterwards does not reach an
     * adapter that already exists.
     */
    private var dismissCallback: Ad.RewardListener? = null

    /**
     * Scoped to the host activity, so the fragment shares the instance, and its servers channel,
     * with the activity and its other fragments.
     */
    val viewModel: LocationViewModel by activityViewModels { createViewModelFactory() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_premium_server, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first because it looks up views through requireView, which is only valid from this
        // callback onward.
        showLoadingFragment(savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.rvSelectLocation)?.let {
            it.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        requireView().findViewById<RelativeLayout>(ViewIds.autoSelectLayout)?.let {
            it.setOnClickListener {
                // When switching is refused, a reward dialog is opened instead, and a result of 1
                // from it still leads to auto-select.
                if (canSwitchServer()) {
                    onItemClick(CityAndServersVo2.createAutoSelect(isPremium = true))
                } else {
                    // A second tap while the dialog is already up does nothing, so dialogs never
                    // stack.
                    if (UnlockServerDialog.getInstance()?.dialog?.isShowing == true) {
                        return@setOnClickListener
                    }
                    // With a capacity of 1, the dialog can send its single result without waiting
                    // for this receiver.
                    val channelCancelAdDialog = Channel<Int>(1)
                    val dialog = UnlockServerDialog.create(channelCancelAdDialog, 2)
                    dialog.show(childFragmentManager, UnlockServerDialog.TAG)
                    GlobalScope.launch(Dispatchers.Main) {
                        val rewarded = channelCancelAdDialog.receive()
                        channelCancelAdDialog.cancel()
                        delay(200L)
                        // A result of 1 from the dialog allows switching to the automatic server
                        if (rewarded == 1) {
                            onItemClick(CityAndServersVo2.createAutoSelect(isPremium = true))
                        }
                        // Clears both the dialog's channel and its shared instance, so the
                        // isShowing check on the next tap starts from nothing.
                        UnlockServerDialog.getInstance()?.setResultChannel(null)
                        UnlockServerDialog.setInstance(null)
                    }
                }

                // Logged on every tap, whether or not a switch happened.
                AnalysisRepository.companion.getInstance().logEventName("server_auto")
            }
        }

        requireView().findViewById<TextView>(ViewIds.advancedLockText)?.let {
            it.setOnClickListener {
                val adsRepository = AdsRepository.companion.getInstance()
                if (adsRepository.hasLoadedConnectAd()) {
                    // Kept in a variable the listener can see, so onDismiss can unregister itself.
                    // It is assigned only after showPremiumServerInterstitialAd returns.
                    var ad: Ad? = null
                    val listener = object : Ad.AdListenerAdapter() {
                        override fun onDismiss() {
                            super.onDismiss()
                            ad?.removeListener(this)
                            ad = null
                            // Status 3 hides the overlay and sets selectedCount to 1, but only
                            // while the pager shows page 1 and the overlay is not already GONE.
                            updateStatus(3)
                        }
                    }

                    ad = adsRepository.showPremiumServerInterstitialAd(21, listener)
                } else {
                    if (context != null) {
                        HomeSingleToast.showToast(requireContext(), "Video is loading, please try again later!")
                    }
                }

                AnalysisRepository.companion.getInstance().logEventName("advanced_lock_use")
            }
        }

        // True only while connected with a selected server whose groupId is 2. If not connected,
        // the selected server is never read.
        val connectedPremium = MangoRepository.getInstance().let {
            if (!it.isConnected()) false else {
                val server = MemoryDataProvider.getSelectedServer()
                server != null && server.groupId == 2
            }
        }

        // There are three outcomes, each logged only when the pager is on page 1. A premium
        // connection or a loaded scene ad hides the overlay and logs 5 or 1. A loaded connect ad
        // shows the ready state and logs 2. Otherwise the overlay stays and 4 is logged.
        if (connectedPremium || AdsRepository.companion.getInstance().hasLoadedSceneAd()) {
            val overlay = requireView().findViewById<ConstraintLayout>(ViewIds.overlayLayout)
            overlay?.visibility = View.GONE

            activity?.let { callingActivity ->
                val pager = callingActivity.findViewById<ViewPager>(ViewIds.viewPager)
                if (pager?.currentItem == 1) {
                    val repository = AnalysisRepository.companion.getInstance()
                    val code = if (connectedPremium) {
                        5
                    } else {
                        1
                    }
                    repository.logCode(code)
                }
            }
        } else {
            val adsRepository = AdsRepository.companion.getInstance()
            if (adsRepository.hasLoadedConnectAd()) {
                // Status 2 falls into the else branch of updateStatus, which swaps in the ready
                // image and text and reveals advancedLockText.
                updateStatus(2)

                activity?.let { callingActivity ->
                    val viewPager = callingActivity.findViewById<ViewPager>(ViewIds.viewPager)
                    if (viewPager?.currentItem == 1) {
                        AnalysisRepository.companion.getInstance().logCode(2)
                    }
                }
            } else {
                activity?.let { callingActivity ->
                    val pager = callingActivity.findViewById<ViewPager>(ViewIds.viewPager)
                    if (pager?.currentItem == 1) {
                        AnalysisRepository.companion.getInstance().logCode(4)
                    }
                }
            }
        }

        // An overlay left visible swallows every touch, so the list beneath cannot be tapped until
        // updateStatus hides it.
        val overlayLayout = requireView().findViewById<ConstraintLayout>(ViewIds.overlayLayout)
        if (overlayLayout?.visibility == View.VISIBLE) {
            overlayLayout.let {
                it.setOnTouchListener(NoTouchListener)
            }
        }

        viewCreated = true

        // Covers the case where waitForNetCities received the servers before the view existed.
        setupAdapter()
    }

    /**
     * Returns true when selectedCount is positive, or when connected to a server whose groupId is
     * 2. The analytics event is logged only on the true path.
     */
    fun canSwitchServer(): Boolean {
        if (selectedCount <= 0) {
            val repository = MangoRepository.getInstance()
            val isConnect = repository.isConnected()
            if (!isConnect) {
                return false
            }

            val selectedServer = MemoryDataProvider.getSelectedServer()
            if (selectedServer == null || selectedServer.groupId != 2) {
                return false
            }
        }

        AnalysisRepository.companion.getInstance().logEventName(
            if (selectedCount > 0) "advanced_unblock_conn" else "advanced_switch"
        )

        return true
    }

    private fun onItemClick(cityAndServers: CityAndServersVo2?) {
        HomeFragment.resetProgress(1)
        HomeFragment.setBannerTicks(0)

        // The cached VIP flag is true only for a null entry or an auto-select entry. The status
        // flag is always reset to false.
        MemoryDataProvider.setCachedVipFlag(cityAndServers == null || cityAndServers.isAutoSelect)
        MemoryDataProvider.setCachedStatusFlag(false)

        activity?.let { callingActivity ->
            val intent = Intent().apply {
                putExtra("city", cityAndServers)
            }
            CityResult(cityAndServers)
            // The result is set before finish so the caller receives it. With no activity, neither
            // step runs.
            callingActivity.setResult(Activity.RESULT_OK, intent)
        }

        activity?.finish()
    }

    fun setDismissCallback(callback: Ad.RewardListener) {
        dismissCallback = callback
    }

    /**
     * Builds the adapter on first use and afterwards only pushes new data. The loading fragment is
     * dismissed only if servers is non-null.
     */
    fun setupAdapter() {
        if (dataLoaded) {
            servers?.let {
                if (adapter == null) {
                    adapter = FreeServersAdapter(
                        it,
                        requireActivity(),
                        childFragmentManager,
                        dismissCallback,
                        viewModel,
                        this,
                        1,
                        ::onItemClick
                    ).also {
                        requireView().findViewById<RecyclerView>(ViewIds.rvSelectLocation)?.adapter = it
                    }
                } else {
                    adapter?.updateServers(it)
                }

                showContent()
            }
        }
    }

    // 1 and 3 hide the overlay (3 also unlocks switching), other values show the loaded state
    fun updateStatus(status: Int) {
        // Acts only while the pager shows page 1 and the overlay is not GONE. Once the overlay is
        // hidden, later calls change nothing. For example, updateStatus(2) after updateStatus(3)
        // hits the GONE check and returns.
        activity?.let { callingActivity ->
            val viewPager = callingActivity.findViewById<ViewPager>(ViewIds.viewPager)
            if (viewPager?.currentItem == 1) {
                val v = view?.findViewById<View>(ViewIds.overlayLayout)
                if (v?.visibility != View.GONE) {
                    when (status) {
                        1, 3 -> {
                            view?.findViewById<ConstraintLayout>(ViewIds.overlayLayout)?.visibility = View.GONE
                            if (status == 3) {
                                selectedCount = 1
                            }
                        }
                        else -> {
                            // After an unlock (selectedCount 1), the ready state never overwrites
                            // the screen.
                            if (selectedCount != 0) return
                            view?.findViewById<ImageView>(ViewIds.waitImage)?.setImageResource(R.drawable.bg_wait_premium_ok)
                            view?.findViewById<TextView>(ViewIds.waitText)?.text = getString(R.string.premium_wait_loading_ok)

                            val advancedLockText = view?.findViewById<TextView>(ViewIds.advancedLockText)
                            if (advancedLockText?.visibility != View.VISIBLE) {
                                view?.findViewById<TextView>(ViewIds.advancedLockText)?.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes a single receive, so each call handles one delivery from the channel. It runs in
     * viewModelScope, which belongs to the activity-scoped view model.
     */
    fun waitForNetCities(viewModel: LocationViewModel) {
        viewModel.viewModelScope.launch {
            servers = viewModel.getServersChannel().receive()
            dataLoaded = true

            // The servers are kept for setupAdapter, which onViewCreated calls later.
            if (!viewCreated) {
                return@launch
            }

            val currentServers = servers
            if (adapter != null && currentServers != null) {
                adapter?.updateServers(currentServers)
            } else if (currentServers != null) {
                // Mirrors setupAdapter's construction, except that it looks up the RecyclerView
                // through view, which is null-safe.
                adapter = FreeServersAdapter(
                    currentServers,
                    requireActivity(),
                    childFragmentManager,
                    dismissCallback,
                    viewModel,
                    this@PremiumServersFragment,
                    1,
                    ::onItemClick
                )
                view?.findViewById<RecyclerView>(ViewIds.rvSelectLocation)?.adapter = adapter
            }

            showContent()
        }
    }

    /**
     * Cancelling the previous job leaves only one pending removal. The wait is 500 to 799 ms,
     * because Random.nextInt(300) yields 0 to 299.
     */
    private fun showContent() {
        if (activity == null) {
            return
        }

        contentJob?.cancel()

        contentJob = viewModel.viewModelScope.launch {
            delay(500L + Random.nextInt(300))

            // A null loadingFragment means it was already removed or never found, so nothing is
            // done.
            if (loadingFragment != null) {
                loadingFragment?.stopLoading()
                removeLoadingFragment()
            }
        }
    }

    private fun removeLoadingFragment() {
        loadingFragment?.let {
            // commitAllowingStateLoss lets the removal go through even if the activity has already
            // saved its state when the delayed job fires.
            it.activity?.supportFragmentManager?.beginTransaction()?.remove(it)?.commitAllowingStateLoss()
            loadingFragment = null
        }
    }

    /**
     * On a fresh start, this adds a loading fragment to the activity's fl_content2 container under
     * the tag "loadingFragment2". After recreation it only looks that fragment up by tag, so
     * showContent can still remove it.
     */
    fun showLoadingFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState == null && activity != null) {
            // The pager is looked up inside this fragment's own view. It is hidden while the
            // transaction is queued and made visible again right after, so it ends up VISIBLE if
            // it exists.
            val viewPager = requireView().findViewById<ViewPager>(ViewIds.viewPager)
            if (viewPager?.visibility == View.VISIBLE) {
                requireView().findViewById<ViewPager>(ViewIds.viewPager)?.visibility = View.GONE
            }

            if (loadingFragment == null) {
                loadingFragment = LoadingFragment()
            }

            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.fl_content2, loadingFragment!!, "loadingFragment2")
                .commit()

            if (requireView().findViewById<ViewPager>(ViewIds.viewPager)?.visibility == View.GONE) {
                requireView().findViewById<ViewPager>(ViewIds.viewPager)?.visibility = View.VISIBLE
            }
        } else if (loadingFragment == null) {
            loadingFragment = activity?.supportFragmentManager
                ?.findFragmentByTag("loadingFragment2") as? LoadingFragment
        }
    }

    class CityResult(val vo: CityAndServersVo2?)

    /**
     * Returning true consumes every touch event, so nothing under the overlay receives it.
     */
    private object NoTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }
}
