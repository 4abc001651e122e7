package app.home2

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.base.BaseFragment
import app.data.AppPreferences
import app.data.MemoryDataProvider
import app.net.NetworkRepository
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import app.util.DensityUtils
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.mangovpn.widget.BottomSheetLayout
import com.miderex.mangovpn.widget.OkConstraintLayout
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.VpnManager
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import app.image.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.common.ObjectFormatter
import app.common.ViewIds
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class HomeFragment : BaseFragment() {
    lateinit var viewModelLazy: Lazy<HomeViewModel>
    lateinit var fragments: ArrayList<BaseFragment>
    lateinit var connectLock: AtomicBoolean
    lateinit var cancelFlag: AtomicBoolean
    lateinit var failureShown: AtomicBoolean
    var selectedCity: CityAndServersVo2? = null
    var pingResult = 0
    var isCityChanged = false
    var autoRetry = false

    fun initSvgaAnimation(assetName: String) {
        // Any animation still running from an earlier call is stopped and cleared before the view
        // is resized and refilled.
        findCachedView<SVGAImageView>(ViewIds.svgaImage)?.stopAnimation(true)

        // Size the animation view to 333.2dp x 170dp and lift it by 16dp.
        findCachedView<SVGAImageView>(ViewIds.svgaImage)?.layoutParams?.let { lp ->
            lp.width = DensityUtils.dp(requireContext(), 333.2f)
            lp.height = DensityUtils.dp(requireContext(), 170f)
            findCachedView<SVGAImageView>(ViewIds.svgaImage)?.setLayoutParams(lp)
            findCachedView<SVGAImageView>(ViewIds.svgaImage)?.translationY =
                -DensityUtils.dp(requireContext(), 16f).toFloat()
        }

        // Decoding is put off until the first pre-draw so the view's measured width and height can
        // be handed to the parser as the frame size; before layout both would be 0. The listener
        // removes itself so the asset is decoded once per call.
        findCachedView<SVGAImageView>(ViewIds.svgaImage)?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                SVGAParser.shareParser().also { parser ->
                    parser.setFrameSize(findCachedView<SVGAImageView>(ViewIds.svgaImage)?.width ?: 0, findCachedView<SVGAImageView>(ViewIds.svgaImage)?.height ?: 0)
                    parser.decodeFromAssets(assetName, object : SVGAParser.ParseCompletion {
                        override fun onError() {
                        }

                        override fun onComplete(videoItem: SVGAVideoEntity) {
                            // The completion callback is moved to the main thread before touching
                            // the view; frame 0 is shown paused, so nothing plays until something
                            // else starts it.
                            GlobalScope.launch(Dispatchers.Main) {
                                findCachedView<SVGAImageView>(ViewIds.svgaImage)?.setVideoItem(videoItem)
                                findCachedView<SVGAImageView>(ViewIds.svgaImage)?.stepToFrame(0, true)
                            }
                        }

                    })
                }

                findCachedView<SVGAImageView>(ViewIds.svgaImage)?.viewTreeObserver?.removeOnPreDrawListener(this)
                // Returning false cancels this one draw; the parser is already set up and the
                // frame will be drawn once the decoded item arrives.
                return false
            }
        })
    }

    /**
     * Returns false when the press was used to collapse an expanded bottom sheet, true when the
     * caller should handle back itself.
     */
    fun handleBackPress(): Boolean {
        if (findCachedView<BottomSheetLayout>(ViewIds.bottomSheet)!!.isExpanded) {
            // The first page is scrolled to the top before collapsing, when it is a
            // LauncherFragment; any other type is skipped.
            val launcherFragment = fragments[0] as? LauncherFragment
            launcherFragment?.scrollToTop()
            findCachedView<BottomSheetLayout>(ViewIds.bottomSheet)!!.collapse()
            return false
        } else {
            return true
        }
    }

    /**
     * A null city means automatic selection: the label, flag and premium badge all fall back to
     * the auto-select resources.
     */
    fun updateSelectedCity(originalCity: CityAndServersVo2?) {
        logTag()
        CityNameTask(originalCity)
        val vipFlag = MemoryDataProvider.getCachedVipFlag() ?: false
        // When the cached status flag is false and the vip flag is set, the auto-select label wins
        // even if a city was passed in.
        if (MemoryDataProvider.getCachedStatusFlag() == false && vipFlag) {
            findCachedView<TextView>(ViewIds.tvCity)?.text = context?.getString(R.string.home_auto_select)
        } else {
            findCachedView<TextView>(ViewIds.tvCity)?.text =
                originalCity?.nation ?: context?.getString(R.string.home_auto_select)
        }
        logTag()
        FlagUpdateTask(originalCity)
        val flagRes = originalCity?.flag?.let { ObjectFormatter.flagImage(it) }
        findCachedView<ImageView>(ViewIds.ivCityFlag)?.also {
            ImageLoader.with(it).load(flagRes ?: R.drawable.ic_home_auto_select).into(it)
        }
        // The premium badge shows only for a non-null city marked premium.
        findCachedView<ImageView>(ViewIds.ivPremium)?.visibility = if (originalCity == null || !originalCity.isPremium) View.GONE else View.VISIBLE
    }

    /**
     * Clears the connecting state in every case, then either retries once through automatic
     * selection or shows the failure dialog.
     */
    fun onConnectFail(attempt: Int) {
        connectAttempts = 0
        connectLock.set(false)
        if (selectedCity != null) {
            selectedCity = null
        }
        if (MemoryDataProvider.getCachedStatusFlag() == true) {
            MemoryDataProvider.setCachedStatusFlag(false)
        }
        if (isCityChanged) {
            isCityChanged = false
        }
        if (findCachedView<View>(ViewIds.contentView)?.visibility == View.VISIBLE) {
            findCachedView<View>(ViewIds.contentView)?.visibility = View.INVISIBLE
        }
        logTag()
        getViewModel().channel.offer(false)
        getViewModel().setLoading(true)
        getViewModel().stateLiveData.value = false
        var showFailDialog = false
        // A retry is tried only on attempt 0, with autoRetry set and the cached vip flag false;
        // any other case goes to the dialog.
        if (attempt == 0) {
            if (autoRetry && MemoryDataProvider.getCachedVipFlag() == false) {
                if (context != null) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        Toast.makeText(context, getString(R.string.looking_for_other_server), 1).show()
                    }
                    val newCity = CityAndServersVo2.createAutoSelect()
                    // The vip flag becomes true when no auto-select city comes back or the one
                    // returned is auto-select.
                    MemoryDataProvider.setCachedVipFlag(newCity == null || newCity.isAutoSelect)
                    getViewModel().connectingFlag.set(true)
                    connectVpn(ConnectionConfig.Builder(4).country("us").proxyHostMode(100).localDnsList(MemoryDataProvider.getPsnDomains()).isPremium(false).build())
                }
                AnalysisRepository.getInstance().logStart()
            } else {
                showFailDialog = true
            }
        } else {
            showFailDialog = true
        }

        // failureShown keeps the dialog from stacking when it is already up. Offline, the dialog
        // gets null content instead of the connected-case text.
        if (showFailDialog && !failureShown.get()) {
            val content =
                if (NetworkRepository.isConnected()) getString(R.string.dialog_connection_fail_content3) else null
            ConnectionFailDialogFragment.create(content).show(childFragmentManager, ConnectionFailDialogFragment.getTag())
        }
    }

    /**
     * Hides and empties the ad container, refreshes the city row unless the user just changed
     * city, then slides the content view off screen.
     */
    fun onConnectSuccess() {
        AdsRepository.getInstance().destroyAll()
        connectAttempts = 0
        if (findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.visibility == View.VISIBLE) {
            findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.visibility = View.INVISIBLE
        }
        if ((findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.childCount ?: 0) > 0) {
            findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.removeAllViews()
        }
        AdsRepository.getInstance().updateAdCallback()

        // A city change already set the row, so the flag is only cleared here.
        if (isCityChanged) {
            isCityChanged = false
        } else {
            val shouldSetAutoSelect: Boolean
            val mode: Boolean = MemoryDataProvider.getCachedStatusFlag() != true
            if (mode) {
                val currentServer = MemoryDataProvider.getSelectedServer()
                val isGroupServer = currentServer != null && currentServer.groupId == 2
                selectedCity?.also {
                    updateSelectedCity(if (it.isAutoSelect) null else selectedCity)
                }
                // Only a null selectedCity leads to the auto-select row; a group-2 server in that
                // case also turns the vip flag on.
                shouldSetAutoSelect = selectedCity == null
                if (isGroupServer && shouldSetAutoSelect) {
                    MemoryDataProvider.setCachedVipFlag(true)
                }
            } else {
                MemoryDataProvider.setCachedStatusFlag(false)
                MemoryDataProvider.setCachedVipFlag(true)
                shouldSetAutoSelect = true
            }

            // selectedCity is used once per success and cleared afterwards.
            if (selectedCity != null) {
                selectedCity = null
            }
            if (shouldSetAutoSelect) {
                updateSelectedCity(MemoryDataProvider.getCachedFilteredServers())
            }
        }

        if (findCachedView<View>(ViewIds.contentView)?.visibility == View.VISIBLE) {

            var rootWidth = 0
            // A root width of 100 px or less is taken as not yet laid out, and the screen width is
            // used instead.
            if ((findCachedView<OkConstraintLayout>(ViewIds.clHomeRoot)?.width ?: 0) > 100) {
                rootWidth = findCachedView<OkConstraintLayout>(ViewIds.clHomeRoot)!!.width
            } else {
                val context = AppApplication.getAppContext()
                rootWidth = ObjectFormatter.screenWidth(context)
            }

            // The slide follows the reading direction: right in RTL, left in LTR. At the end the
            // view is hidden and its offset reset to 0 for the next slide-in.
            if (findCachedView<View>(ViewIds.contentView)?.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                findCachedView<View>(ViewIds.contentView)?.animate()?.translationX(rootWidth.toFloat())
                    ?.withEndAction {
                        findCachedView<View>(ViewIds.contentView)?.visibility = View.INVISIBLE
                        findCachedView<View>(ViewIds.contentView)?.translationX = 0F
                    }?.setDuration(1000)?.start()

            } else {
                findCachedView<View>(ViewIds.contentView)?.animate()
                    ?.translationX(-rootWidth.toFloat())?.withEndAction {
                        findCachedView<View>(ViewIds.contentView)?.visibility = View.INVISIBLE
                        findCachedView<View>(ViewIds.contentView)?.translationX = 0F
                    }?.setDuration(1000)?.start()
            }
        }
    }

    /**
     * Shows the ad container only when not started, refreshes data and ads in mode 0, and slides
     * the content view in from the side matching layout direction.
     */
    fun showConnectingState() {
        getViewModel().connectingFlag.set(false)
        if (!MemoryDataProvider.isStarted()) {
            if (findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.visibility != View.VISIBLE) {
                findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.visibility = View.VISIBLE
            }
        }

        updateVpnData(false)
        logTag()
        getViewModel().channel.offer(true)
        AppPreferences.instance.markUsedBefore()

        if (MemoryDataProvider.getMode() == 0) {
            // A rewarded ad is loaded only when the container holds no views yet.
            if (findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.childCount == 0) {
                AdsRepository.getInstance().getRewardedHolder().load(null)
            }
            AdsRepository.getInstance().toastNativeOrBannerAds()
            updateHomeBanner(false)
            AdsRepository.getInstance().updateAdCallback()
        }

        if (findCachedView<View>(ViewIds.contentView)?.visibility == View.INVISIBLE) {

            if (findCachedView<View>(ViewIds.contentView)?.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                // The view starts one full width off screen (left in RTL, right in LTR) and is
                // made visible as the 1000 ms slide back to 0 begins.
                findCachedView<View>(ViewIds.contentView)?.translationX =
                    -(findCachedView<View>(ViewIds.contentView)?.width ?: 0F.toInt()).toFloat()
                findCachedView<View>(ViewIds.contentView)?.animate()?.withStartAction {
                    findCachedView<View>(ViewIds.contentView)?.visibility = View.VISIBLE
                }?.translationX(0f)?.setDuration(1000)?.start()
            } else {
                findCachedView<View>(ViewIds.contentView)?.translationX =
                    (findCachedView<View>(ViewIds.contentView)?.width ?: 0F.toInt()).toFloat()
                findCachedView<View>(ViewIds.contentView)?.animate()?.translationX(0f)
                    ?.withStartAction {
                        findCachedView<View>(ViewIds.contentView)?.visibility = View.VISIBLE
                    }?.setDuration(1000)?.start()
            }
        }

        val currentServer = MemoryDataProvider.getSelectedServer()
        // Premium ads are preloaded unless the selected server is in group 2 or a scene ad is
        // already loaded.
        if (currentServer == null || currentServer.groupId != 2) {
            if (!AdsRepository.getInstance().hasLoadedSceneAd()) {
                AdsRepository.getInstance().preloadPremiumAds()
            }
        }
    }

    /**
     * Returns at once when no server is selected; the result is shown on the main thread only when
     * greater than 0.
     */
    suspend fun pingServer() {
        pingResult = VpnManager.checkServerConnection(MemoryDataProvider.getSelectedServer()
            ?: return)
        PingCheck(this)

        if (pingResult > 0) {
            withContext(Dispatchers.Main.immediate) {
                showPingResult()
            }
        }
    }

    companion object {
        /**
         * Shared by every instance; both success and failure reset it to 0.
         */
        var connectAttempts = 0

        val pingCount: Int
            get() = sessionStep
        val connectingState: AtomicBoolean
            get() = connecting
        val currentConnectStep: Int
            get() = connectStep
        val currentRetryCount: Int
            get() = retryCount
        val boostState: Int
            get() = serverIndex
        val isFeatureEnabled: Boolean
            get() = isStartupDone
        fun createHomeFragment() = HomeFragment()
        fun setBannerTicks(ticks: Int) {
            Companion.sessionStep = ticks
        }
        fun setConnectStep(step: Int) {
            connectStep = step
        }
        fun setBoostState(state: Int) {
            Companion.retryCount = state
        }
        fun resetProgress(state: Int) {
            Companion.serverIndex = state
        }
        fun setStartupDone(done: Boolean) {
            isStartupDone = done
        }
    }
}
