/*
 * Runs the home screen of the VPN client: the connect button, the server row and location picker,
 * the looping SVGA state animation, the traffic rates and the ad banner under the status area. A
 * tap goes through checkCanConnect and then startConnecting, which applies the per-app proxy
 * settings and calls VpnManager.connect off the main thread. Results come back as events on the
 * activity-scoped HomeViewModel, MangoRepository and AppApplication, and subscribeToModel turns
 * them into screen changes. A finished connection reaches onConnectSuccess, directly or after an
 * ad is dismissed; it slides the content out and calls isConnected, which ends in
 * showConnectingState, and that slides the content back in and, in mode 0, restarts the banner
 * loop of updateHomeBanner. Connection state is kept in several places at once: the view model's
 * pendingFlag, MangoRepository's flags, instance fields such as pendingConnect and isBusy, and
 * companion fields that outlive the fragment and answer to many names.
 */
package app.home2

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.ads.Ad
import app.ads.AdsRepository
import app.ads.pangle.PangleBannerAd
import app.analysis.AdAnalytics
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import app.common.ObjectFormatter
import app.common.ViewIds
import app.data.AppPreferences
import app.data.DailyStats
import app.data.MemoryDataProvider
import app.home.HomeSingleToast
import app.home.MangoRepository
import com.bumptech.glide.Glide as ImageLoader
import app.net.ApiUrls
import app.net.NetworkRepository
import app.rating.BoostConnectFragment
import common.ObjectFormatter as DensityUtils
import common.ObjectFormatter as DpConverter
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.AdSize
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.datasource.db.AppDatabase
import com.miderex.mangovpn.home.HomeViewModel
import com.miderex.mangovpn.slider.ui.activity.SettingsActivity
import com.miderex.mangovpn.html.activity.HtmlActivity
import com.miderex.mangovpn.home.model.UpgradeInfo
import com.miderex.mangovpn.home.ui.activity.MenuActivity
import com.miderex.mangovpn.slider.ui.activity.EnterCodeActivity
import com.miderex.mangovpn.home.ui.activity.UsageActivity
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.mangovpn.location.model.CityList
import com.miderex.mangovpn.location.model.UsageReport
import com.miderex.mangovpn.location.ui.activity.LocationActivity
import com.miderex.mangovpn.slider.model.InvitationInfo
import com.miderex.mangovpn.widget.BottomSheetLayout
import com.miderex.mangovpn.widget.MangoProgressView
import com.miderex.mangovpn.widget.OkConstraintLayout
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.VpnManager
import com.miderex.sdk.exposed.model.Server
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.opensource.svgaplayer.utils.SVGARange
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import util.DataConverter
import util.SdcardHelper

/**
 * 首页 Fragment。
 *
 * 主要负责：
 * - VPN 断开前的确认交互
 * - 视频广告 / 场景广告的加载流程
 * - 服务器选择
 * - 用量上报
 */
class HomeFragment : BaseFragment() {

    // One instance shared with HomeActivity (which registers it for the VPN events) and the
    // launcher sheet, made by the app's factory.
    @get:JvmName("viewModelValue")
    private val viewModel by activityViewModels<HomeViewModel> {
        // The factory lambda runs only when the activity has no HomeViewModel yet; later fragments
        // receive the existing instance. The getter has its own JVM name because getViewModel()
        // below would otherwise have the same JVM signature.
        getViewModelFactory()
    }

    /**
     * Lets a non-forced upgrade dialog appear at most once per fragment instance; compareAndSet in
     * the upgradeInfo observer flips it, and a forced upgrade is shown regardless of it.
     */
    private val firstShow = AtomicBoolean(true)

    // 防止重复请求服务器列表
    private var isFetchingServers = AtomicBoolean(false)
    private val selectRecentServerEvent = Channel<Int>(1)

    private var mEntity: String? = null
    private var isVisible = false

    private val isNeedChangeNodeLagerAnim = AtomicBoolean(false)
    private var isUserStart = false

    private var isProxy = false
    private var cancelTimer = AtomicBoolean(false)
    private var isCancelConnectedTimer = AtomicBoolean(true)
    private var isStateSaved = AtomicBoolean(false)
    private var animTop = 0f
    private var connectJob: Job? = null
    private var timerJob: Job? = null
    private var contentView: View? = null
    private var selectedCity: CityAndServersVo2? = null
    private var timerCount = 0
    private var retryTimes = 0
    private var isClickBackAnim = false
    private var isInitSVGAUI = false
    private var isConnectingService = false

    // The views the parts looked up through kotlinx.android.synthetic (fragment_home).
    private val iv_nav get() = view?.findViewById<ImageView>(R.id.iv_nav)
    /**
     * Each of these getters runs findViewById on every access and does not use findCachedView's
     * map, so each returns null before onCreateView and after the view is destroyed.
     */
    private val bottom_sheet get() = view?.findViewById<BottomSheetLayout>(ViewIds.bottomSheet)
    private val cl_server_list get() = view?.findViewById<View>(R.id.cl_server_list)
    private val fl_connect get() = view?.findViewById<View>(R.id.fl_connect)
    private val iv_premium_server get() = view?.findViewById<ImageView>(R.id.iv_premium_server)
    private val tv_privacy get() = view?.findViewById<TextView>(R.id.tv_privacy)
    private val tvStart get() = view?.findViewById<TextView>(ViewIds.statusText)
    private val pbScanMask get() = view?.findViewById<MangoProgressView>(ViewIds.progress)
    private val homeStatusGroup get() = view?.findViewById<View>(R.id.homeStatusGroup)
    private val lottieStart get() = view?.findViewById<SVGAImageView>(ViewIds.startView)
    private val iv_traffic_download get() = view?.findViewById<ImageView>(R.id.iv_traffic_download)
    private val tv_connect_traffic_download get() = view?.findViewById<TextView>(R.id.tv_connect_traffic_download)
    private val homeDownloadLayout get() = view?.findViewById<View>(R.id.homeDownloadLayout)
    private val homeUploadIcon get() = view?.findViewById<ImageView>(R.id.homeUploadIcon)
    private val homeUploadText get() = view?.findViewById<TextView>(R.id.homeUploadText)
    private val homeUploadLayout get() = view?.findViewById<View>(R.id.homeUploadLayout)
    private val connectText get() = view?.findViewById<TextView>(R.id.connectText)
    private val tvError get() = view?.findViewById<TextView>(R.id.tvError)
    private val tv_home_activity_desc get() = view?.findViewById<TextView>(R.id.tv_home_activity_desc)
    private val fl_ads get() = view?.findViewById<FrameLayout>(R.id.fl_ads)

    // Members the parts call but none of them declared.
    private var premiumFlag = false
    /**
     * Set by the serverState observer when a server has connected. The banner observer clears it
     * with compareAndSet when it places a banner, so one banner is laid out per connection and
     * later emissions are ignored until the next connection.
     */
    private val adRefreshPending = AtomicBoolean(false)
    /**
     * Armed by updateHomeBanner when bannerTicks reaches 60 while ad failures exceed one, and
     * consumed by compareAndSet on a following round, which then re-requests ads. It starts false,
     * so the first rounds refresh only when reconnectNeeded was passed in.
     */
    private val refreshing = AtomicBoolean(false)

    /** Set by LauncherFragment and startConnecting: whether this connect came with a reward. */
    var isConfirmShown = false

    /**
     * False when no city is cached, so initViews skips the early banner measurement in that case.
     */
    private fun isServerPremium() = MemoryDataProvider.getCachedCityServers()?.isPremium == true

    /**
     * showConfirmVideoAd shows its dialog only when both hold; otherwise it releases the connect
     * layout and the flags.
     */
    private fun isViewReady() = isAdded && view != null

    /**
     * The tag is stored in connectionTag; the boost paths set it to "speedvpn".
     */
    private fun setSelectedTag(tag: String) {
        connectionTag = tag
    }

    /**
     * Copies a connect step into the shared retry counter (timerAutoSelectCount). On
     * ACTION_VPN_FAIL the failed step becomes the retry count, so after a failed step-1 attempt
     * the next fl_connect tap first resets it to 0.
     */
    private fun setRetryCountFor(step: Int) = resetProgress(step)

    /** Connects with the given config, or automatically when it is null. */
    fun connectVpn(config: ConnectionConfig? = null) = startConnecting(config, false)

    /** "No" on the boost offer, or no premium server to offer: connect on the normal servers. */
    private fun onNormalServersUpdated() = startConnecting(null, false)

    /**
     * Shows the stop label, the boost row and both info rows but leaves the animation alone;
     * callers pair it with showConnectionState("connected").
     */
    private fun showConnected() {
        tvStart?.text = getString(R.string.start_view_button_stop)
        findCachedView<View>(ViewIds.layoutBoost)?.visibility = View.VISIBLE
        findCachedView<View>(ViewIds.firstInfoLayout)?.visibility = View.VISIBLE
        findCachedView<View>(ViewIds.secondInfoLayout)?.visibility = View.VISIBLE
    }

    /**
     * Called when startBoostAnimation ends; the connecting segment loops until a later state
     * replaces it.
     */
    private fun showConnecting() {
        tvStart?.text = getString(R.string.home_connecting)
        showConnectionState(CONNECTING)
    }

    /**
     * Cancelling bannerJob stops the ping and ad loop at once; the loop would also end when
     * MangoRepository stops reporting connected, but only at its next check, up to ten seconds
     * later.
     */
    private fun onDisconnected() {
        cancelJob()
        findCachedView<View>(ViewIds.layoutBoost)?.visibility = View.GONE
    }

    /**
     * Runs on the main thread from pingServer, which calls it only for results above 0.
     */
    private fun showPingResult() {
        findCachedView<TextView>(ViewIds.pingText)?.text = "$pingResult ms"
    }

    /** The usage report of the current connection (none while connecting). */
    private fun updateVpnData(connected: Boolean) = publishUsageReport(connected, viewModel.vpnDataState.value)

    /**
     * Unlike updateVpnData, publishes the data passed in instead of vpnDataState's current value;
     * the close-event observer passes its own data.
     */
    private fun applyVpnData(connected: Boolean, data: HomeViewModel.VpnData?) = publishUsageReport(connected, data)

    /**
     * Searches parentFragmentManager because showServerList shows the dialog there;
     * dismissAllowingStateLoss avoids the exception a normal dismiss throws after the state has
     * been saved.
     */
    private fun hideServerList() {
        (parentFragmentManager.findFragmentByTag(ServerListDialogFragment.tag) as? ServerListDialogFragment)
            ?.dismissAllowingStateLoss()
    }

    /** HomeActivity: update the home banner the next time the view is set up connected. */
    fun setNeedsRefresh(refresh: Boolean) {
        // The flag lives in the companion, so it survives recreation of the fragment and is read
        // by the next initViews that finds a connection.
        shouldRefreshBanner = refresh
    }

    /**
     * Stores the flag for the next initViews and, when already connected, restarts the banner loop
     * at once; passing false only clears the flag.
     */
    private fun setConnectedState(showAds: Boolean) {
        setNeedsRefresh(showAds)
        if (showAds && MangoRepository.getInstance().connected) updateHomeBanner(false)
    }

    /**
     * Opens the policy page bundled in the app's assets; the extra key is the one HtmlActivity is
     * given for the page address.
     */
    private fun openPolicyPage() {
        startActivity(Intent(context, HtmlActivity::class.java)
            .putExtra("com.miderex.core.KEY_HTML_URL", "file:///android_asset/policy.html"))
    }

    /**
     * Companion state is process-wide: every HomeFragment instance shares it and it keeps its
     * values when the fragment is recreated. Each of the six fields below is reachable under
     * several names, so a write through one name is seen through all of them.
     */
    companion object {
        /**
         * State keys for showConnectionState and playState; any other string, such as "servers",
         * matches no branch in playState, so the animation is only stopped.
         */
        private const val CONNECTING = "connecting"
        private const val CONNECTED = "connected"
        private const val UNCONNECTED = "unconnected"
        private const val START = "start"
        /**
         * Asset decoded once by showConnectionState into splashVideo; it holds every state
         * segment, and playState picks each one by frame range.
         */
        private const val SPLASH_VIDEO_KEY = "initMango"

        // When set, the home banner is updated while the view is set up in the connected state
        private var shouldRefreshBanner = false

        /**
         * Read and written only through the accessors below: getPingCount, setBannerTicks,
         * sessionStep, pingCount, getLaunchState, setLaunchState and setSelectedTab all refer to
         * this one field.
         */
        private var pingNum = 0
        /**
         * One AtomicBoolean behind connecting, connectingState, proxyActive and connectAttempts.
         * onConnectFail and onConnectSuccess clear it as connectAttempts,
         * ACTION_VPN_SUCCESS_SHOW_ADS sets it as proxyActive and loadVideoAd sets it as
         * connectAttempts, so the four names always show the same value.
         */
        private val isUserClick = AtomicBoolean(false)
        /**
         * The connect step, set to 0 by fl_connect. When it is 1, ACTION_VPN_CONNECTING shows the
         * boosting label instead of the progress mask, ACTION_VPN_FAIL restores the start view
         * size, and updateHomeBanner pings only once bannerTicks has reached 10; ACTION_VPN_FAIL
         * copies it into the retry count and then sets it to 0.
         */
        private var isClkToSelectServer = 0

        /**
         * Boost state, also named serverIndex and boostState: isConnected plays the boost sequence
         * when it is 1 and sets it back to 0.
         */
        private var isUserStartUII = 0
        /**
         * Retry count, also named retryCount and currentRetryCount: set from the failed connect
         * step, cleared by fl_connect when it is 1, and logged on ACTION_VPN_SUCCESS_SHOW_ADS.
         */
        private var timerAutoSelectCount = 0
        /**
         * Also named startupDone. initViews clears it on the first pre-draw, and onViewCreated
         * resets the cached status flag on a fresh start only while it is false.
         */
        private var featureEnabled = false

        fun createHomeFragment(): HomeFragment {
            return HomeFragment()
        }

        fun getPingCount(): Int {
            return pingNum
        }

        fun getRetryCount(): Int {
            return timerAutoSelectCount
        }

        fun getBoostState(): Int {
            return isUserStartUII
        }

        fun isFeatureEnabled(): Boolean {
            return featureEnabled
        }

        fun getConnectingFlag(): AtomicBoolean {
            return isUserClick
        }

        fun getConnectStep(): Int {
            return isClkToSelectServer
        }

        fun setBannerTicks(count: Int) {
            pingNum = count
        }

        fun resetProgress(value: Int) {
            timerAutoSelectCount = value
        }

        fun setBoostState(state: Int) {
            isUserStartUII = state
        }

        fun setConnectStep(step: Int) {
            isClkToSelectServer = step
        }

        fun setFeatureEnabled(state: Boolean) {
            featureEnabled = state
        }

        // The other names the parts and other screens use for the values above.
        fun newInstance() = createHomeFragment()
        /**
         * Every alias below reads or writes one of the six fields above; none has storage of its
         * own.
         */
        var sessionStep: Int
            get() = pingNum
            set(value) { pingNum = value }
        /**
         * The JvmName renames keep the property accessors from clashing with getPingCount,
         * getConnectStep, getRetryCount, getBoostState and setStartupDone, which would otherwise
         * have identical JVM signatures.
         */
        @get:JvmName("pingCountValue")
        val pingCount get() = pingNum
        fun getLaunchState() = pingNum
        fun setLaunchState(state: Int) = setBannerTicks(state)
        fun setSelectedTab(tab: Int) = setBannerTicks(tab)
        /**
         * All four return the same AtomicBoolean object, so set() through any of them changes what
         * the other three read.
         */
        val connecting get() = isUserClick
        val connectingState get() = isUserClick
        val proxyActive get() = isUserClick
        val connectAttempts get() = isUserClick
        @get:JvmName("connectStepValue")
        @set:JvmName("connectStepValue")
        var connectStep: Int
            get() = isClkToSelectServer
            set(value) { isClkToSelectServer = value }
        val currentConnectStep get() = isClkToSelectServer
        fun getConnectState() = isClkToSelectServer
        val sourceType get() = isClkToSelectServer
        @get:JvmName("retryCountValue")
        @set:JvmName("retryCountValue")
        var retryCount: Int
            get() = timerAutoSelectCount
            set(value) { timerAutoSelectCount = value }
        val currentRetryCount get() = timerAutoSelectCount
        var serverIndex: Int
            get() = isUserStartUII
            set(value) { isUserStartUII = value }
        @get:JvmName("boostStateValue")
        @set:JvmName("boostStateValue")
        var boostState: Int
            get() = isUserStartUII
            set(value) { isUserStartUII = value }
        @get:JvmName("startupDoneValue")
        @set:JvmName("startupDoneValue")
        var startupDone: Boolean
            get() = featureEnabled
            set(value) { featureEnabled = value }
        fun setStartupDone(done: Boolean) = setFeatureEnabled(done)
    }

    /**
     * isVisible is polled by the progress loop and by updateHomeBanner, which only wait while it
     * is false instead of being cancelled.
     */
    override fun onPause() {
        super.onPause()
        isVisible = false
    }

    override fun onResume() {
        // Cleared before super so a dialog can be shown again once the fragment is back in front.
        isStateSaved.getAndSet(false)
        super.onResume()
        iv_nav?.isSelected = MemoryDataProvider.isNavSelected()
        isVisible = true
        // The UTC Calendar does not change the epoch milliseconds, and SimpleDateFormat formats
        // them in the device's default time zone, so the once-a-day check follows local calendar
        // days.
        val time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date(time))
        // 每天第一次进入首页时记录新会话
        if (MemoryDataProvider.getLastSessionDate() != today) {
            MemoryDataProvider.setLastSessionDate(today)
            DailyStats.reset()
            AnalysisRepository.getInstance().logEvent("session_star")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // After onSaveInstanceState, showing a dialog through a fragment transaction throws, so
        // startConnecting checks this flag before showing its failure dialog.
        isStateSaved.getAndSet(true)
    }

    override fun onStart() {
        // Also cleared here because the state can be saved at onStop and the fragment then
        // restarted.
        isStateSaved.getAndSet(false)
        super.onStart()
        if (isClickBackAnim) {
            isClickBackAnim = false
        }
    }


    private var minScale: Float = 0f

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On a fresh creation (no saved state) while featureEnabled is false, a stored status flag
        // of true is reset, so the status flag from an earlier run is not taken over by this
        // screen.
        if (savedInstanceState == null && !featureEnabled) {
            if (MemoryDataProvider.getCachedStatusFlag() == true) MemoryDataProvider.setCachedStatusFlag(
                false
            )
        }
        // initViews runs before the policy check, so the animation and progress view are prepared
        // even while the policy dialog is up.
        initViews()
        // Until the repository reports isVpnFiltered, only the policy dialog is shown and the
        // method returns: no launcher child, no observers and no click listeners are set up on
        // this pass.
        if (!MangoRepository.getInstance().isVpnFiltered()) {
            val dialogFragment = PolicyFragment.newInstance()
            dialogFragment.show(childFragmentManager, "PolicyFragment")
            return
        }
        // A LauncherFragment restored by the child fragment manager is reused, so recreation does
        // not add a second copy; otherwise a new one is committed into fl_launcher_content.
        val launcherFragment = childFragmentManager.findFragmentByTag("LauncherFragment")

        if (launcherFragment is LauncherFragment) {
            fragments.add(launcherFragment)
        } else {
            fragments.add(LauncherFragment.newInstance())
            childFragmentManager.beginTransaction()
                .replace(R.id.fl_launcher_content, fragments[0], fragments[0].simpleName)
                .commit()
        }
        // The observers use viewLifecycleOwner, so they go away with this view and are registered
        // again on the next onViewCreated.
        subscribeToModel()
        // Shows the last used city before any connection; null gives the auto-select label and
        // icon.
        val first = MemoryDataProvider.getLastCityServers()
        updateSelectedCity(first)

        // Logs 1 when connected and 2 otherwise, as the server-list click below does.
        iv_nav?.setOnClickListener {
            if (!checkCanConnect()) return@setOnClickListener
            activity?.startActivity(Intent(view.context, MenuActivity::class.java))
            AnalysisRepository.getInstance().logEventValue(
                "home_sidebar",
                if (MangoRepository.getInstance().connected) 1 else 2
            )
        }

        // The cast throws ClassCastException unless fragments[0] implements
        // BottomSheetLayout.SlideListener; only LauncherFragment instances are added to the list
        // here.
        bottom_sheet?.setListener(fragments[0] as BottomSheetLayout.SlideListener)

        // Opens the picker on its premium tab when the cached city is premium; the picker's result
        // uses request code 2.
        cl_server_list?.setOnClickListener {
            if (!checkCanConnect()) return@setOnClickListener
            var cityAndServers = MemoryDataProvider.getCachedCityServers()
            val isPremium = cityAndServers != null && cityAndServers.isPremium
            openLocationPicker(isPremium)
            AnalysisRepository.getInstance().logEventValue(
                "home_server_list",
                if (MangoRepository.getInstance().connected) 1 else 2
            )
        }

        // While connected a tap leads to confirmStop; otherwise the selected server decides
        // between a country, a city or an automatic connect.
        fl_connect?.setOnClickListener {
            if (!checkCanConnect()) return@setOnClickListener

            // A retry count of 1, left by a failed step-1 attempt, is cleared before the next
            // attempt.
            if (getRetryCount() == 1) {
                resetProgress(0)
            }

            // Tapping while connected asks whether to stop the connection (confirmStop); no new
            // connection is started.
            if (MangoRepository.getInstance().connected) {
                confirmStop()
            } else {
                // 开始连接
                setConnectStep(0)

                // A server in group 2 is not connected to directly: the server list is fetched and
                // a normal server with the same country abbreviation is used instead, or automatic
                // selection when none matches.
                val cachedServer =
                    MemoryDataProvider.getSelectedServer()

                if (cachedServer != null && cachedServer.groupId == 2) {

                    //精选节点
                    if (!isFetchingServers.compareAndSet(false, true)) return@setOnClickListener
                    // The fetch runs on IO, and isFetchingServers drops further taps until it
                    // ends. Example: a cached "de" server with a normal "de" entry connects by
                    // country "de"; without one, startConnecting(null) picks the cached random
                    // country or "us". Without network, startConnecting blocks this IO thread
                    // until its main-thread step has run.
                    GlobalScope.launch(Dispatchers.IO) {
                        val targetCountry = VpnManager
                            .apiGetServers()
                            ?.normalServers
                            ?.find { it.abbreviation == cachedServer.abbreviation }
                        if (targetCountry != null) {
                            val abbreviation = cachedServer.abbreviation
                            // The elvis fallbacks are reached only when the cached abbreviation is
                            // null and a normal server also has a null abbreviation, since find
                            // compared against it.
                            val ConnectionConfig =
                                ConnectionConfig.Builder(4).country(
                                    abbreviation
                                        ?: MemoryDataProvider.getCachedRandomCountry()
                                        ?: "us"
                                ).proxyHostMode(100)
                                    .localDnsList(MemoryDataProvider.getPsnDomains())
                                    .isPremium(false).build()
                            startConnecting(ConnectionConfig)
                        } else {
                            startConnecting(null)
                        }
                        isFetchingServers.set(false)
                    }
                    // Logged with 0 right away, before the fetch decides the server, as for
                    // automatic selection.
                    AnalysisRepository.getInstance().logEventValue("home_start", 0)
                } else {
                    // For other servers the cached city decides: none, or an auto-select entry,
                    // connects automatically; otherwise a city config carries the city's premium
                    // flag.
                    val selectedServer = MemoryDataProvider.getCachedCityServers()

                    // 手动选择节点
                    if (selectedServer == null || selectedServer.isAutoSelect) {
                        // 节点为空或自动选择
                        startConnecting(null)
                        AnalysisRepository.getInstance().logEventValue("home_start", 0)

                    } else {
                        val config =
                            ConnectionConfig.Builder(3).city(selectedServer.cityId)
                                .isPremium(selectedServer.isPremium).proxyHostMode(100).localDnsList(
                                    MemoryDataProvider.getPsnDomains()
                                ).build()
                        startConnecting(config)
                        AnalysisRepository.getInstance().logEventValue("home_start", 1)
                    }
                }
                // Runs right after the connect is started (for group 2 before the fetch finishes)
                // and clears the VIP flag that updateSelectedCity and onConnectSuccess read.
                MemoryDataProvider.setCachedVipFlag(false)
            }
        }

        // The premium-server icon grows to 1.17x in 80 ms when pressed; animatorLost shrinks it in
        // 100 ms and then opens the picker, while animatorEnd only shrinks it.
        val scaleUpDuration = 80L
        val scaleDownDuration = 100L
        //放大
        val animatorGet = ObjectAnimator.ofFloat(1f, 1.17f).setDuration(scaleUpDuration)
        animatorGet.addUpdateListener { animation ->
            val scale = animation.animatedValue as Float
            iv_premium_server?.scaleX = scale
            iv_premium_server?.scaleY = scale
        }

        //缩小
        val animatorLost = ObjectAnimator.ofFloat(1.17f, 1f).setDuration(scaleDownDuration)
        animatorLost.addUpdateListener { animation ->
            val scale = animation.animatedValue as Float
            iv_premium_server?.scaleX = scale
            iv_premium_server?.scaleY = scale
        }

        // On Android a cancelled animator still calls onAnimationEnd, so a cancelled shrink also
        // opens the premium tab.
        animatorLost.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                openLocationPicker(true)
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {

            }

        })
        //缩小恢复
        val animatorEnd = ObjectAnimator.ofFloat(1.17f, 1f).setDuration(scaleDownDuration)
        animatorEnd.addUpdateListener { animation ->
            val scale = animation.animatedValue as Float
            iv_premium_server?.scaleX = scale
            iv_premium_server?.scaleY = scale
        }

        // 最小移动距离
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var startX = downX
        var startY = downY
        var touchDownTime = 0L

        // Returning true consumes every event, so this listener is the icon's whole tap handling
        // and no click listener on it would run.
        iv_premium_server?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownTime = System.currentTimeMillis()
                    startX = event.rawX
                    startY = event.rawY
                    downX = event.rawX
                    downY = event.rawY
                    animatorGet.start()
                }

                MotionEvent.ACTION_MOVE -> {
                    downX = event.rawX
                    downY = event.rawY
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val deltaX = event.rawX - startX
                    val deltaY = event.rawY - startY
                    // 未移动的抬起视为点击，否则只恢复大小
                    if (event.action == MotionEvent.ACTION_UP && abs(deltaX) <= touchSlop && abs(deltaY) <= touchSlop) {
                        animatorLost.start()
                    } else {
                        animatorEnd.start()
                    }
                    touchDownTime = 0L
                    startX = 0f
                    startY = 0f
                    downX = 0f
                    downY = 0f
                }
            }
            true
        }
        // Like the other home buttons, both links are refused by checkCanConnect while a connect
        // is in progress.
        tv_privacy?.setOnClickListener {
            if (!checkCanConnect()) return@setOnClickListener
            openPolicyPage()
        }
        tv_home_activity_desc?.setOnClickListener {
            if (!checkCanConnect()) return@setOnClickListener
            activity?.startActivity(Intent(view.context, EnterCodeActivity::class.java))
        }
    }

    /**
     * Returns false and shows a single toast while MangoRepository is connecting or the view
     * model's pendingFlag is set; every home click listener checks it first. requireContext throws
     * if this runs while detached.
     */
    fun checkCanConnect() : Boolean {
        if (MangoRepository.getInstance().connecting || viewModel.pendingFlag.get()) {
            HomeSingleToast.showToast(requireContext(), "connecting , please try again later")
            return false
        }
        return true
    }

    /**
     * Decoded once and reused by every later state change of this instance; null until the first
     * decode completes.
     */
    private var splashVideo: SVGAVideoEntity? = null
    private var cachedTag: String? = null
    /**
     * Both are cached pixel offsets from computeBannerHeight, and 0 means not yet computed; the
     * serverState observer sets both to 0 so the next call measures the current layout.
     */
    private var pictureBannerHeight = 0f
    private var endScale = 0f
    /**
     * Only one banner loop runs at a time: updateHomeBanner cancels the previous job before
     * storing the new one.
     */
    private var bannerJob: Job? = null
    /**
     * fragments[0] is the LauncherFragment in fl_launcher_content; the bottom sheet listener, back
     * handling and dismissBottomSheet cast it.
     */
    private var fragments = ArrayList<BaseFragment>()
    /**
     * Checked by confirmStop and the connectingState observer; the connect flows clear it when
     * they end or are dismissed.
     */
    private var isBusy = AtomicBoolean(false)


    /**
     * defaultTab true opens item 1 of LocationActivity. The request is started on the host
     * activity, so its result with code 2 reaches this fragment's onActivityResult only if that
     * activity passes it on.
     */
    fun openLocationPicker(defaultTab: Boolean) {
        activity?.let { hostActivity ->
            val intent = Intent(context, LocationActivity::class.java)
            if (defaultTab) {
                intent.putExtra("currentItem", 1)
            }
            hostActivity.startActivityForResult(intent, 2)
        }
    }

    /**
     * Returns the y offset for the ad container: with useEndScale the offset for the largest ad
     * kind that fits, otherwise the offset for the small picture banner. A cached non-zero value
     * is returned; a zero endScale, or a zero pictureBannerHeight, triggers a full measurement
     * that refreshes both values and AdsRepository's sceneTag.
     */
    fun computeBannerHeight(useEndScale: Boolean = false): Float {
        if (useEndScale) {
            if (endScale != 0f) return endScale
        } else if (pictureBannerHeight != 0f) {
            return pictureBannerHeight
        }

        // Returns 0 when neither the fragment's context nor the app context is available, without
        // touching the cache.
        val ctx = context ?: AppApplication.ctx() ?: return 0f
        // The root's measured size is used once it exceeds 100 px; before layout the screen size
        // stands in.
        val screenHeight = view?.findViewById<OkConstraintLayout>(ViewIds.homeRoot)?.height?.takeIf { it > 100 } ?: ObjectFormatter.screenHeight(ctx)
        val screenWidth = view?.findViewById<OkConstraintLayout>(ViewIds.homeRoot)?.width?.takeIf { it > 100 } ?: ObjectFormatter.screenWidth(ctx)
        val margin = ctx.resources.getDimension(R.dimen.home_margin_horizontal)
        // Nation score 3 uses a fixed 60 dp picture banner; any other score uses the Google Mobile
        // Ads anchored adaptive banner height for the root width minus both horizontal margins.
        val pictureHeight = if (MemoryDataProvider.getCachedNationScore() == 3) {
            ObjectFormatter.dpToPx(ctx, 60f)
        } else {
            val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, (screenWidth - (margin * 2)).toInt())
            ObjectFormatter.dpToPx(ctx, adSize.height.toFloat())
        }
        val videoHeight = ctx.resources.getDimension(R.dimen.home_banner_video_height)
        val pictureFullHeight = ctx.resources.getDimension(R.dimen.home_banner_picture_height)
        // The free space between the boost row's bottom and the collapsed launcher; the !! throws
        // when the layout has no boost row.
        val targetAdHeight = screenHeight - ctx.resources.getDimension(R.dimen.home_launcher_layout_collapsed_height) - view?.findViewById<View>(ViewIds.layoutBoost)!!.bottom
        // Picks the largest ad that fits and records it as sceneTag: 3 for the video height, 2 for
        // the full picture, 1 for the small picture, -1 when nothing fits. Example: 600 px free
        // and a 500 px video height give tag 3 and endScale = bottom + (600 - 500) / 2, centring
        // the ad in the gap.
        val targetHeight = when {
            targetAdHeight > videoHeight -> {
                AdsRepository.getInstance().sceneTag = 3
                videoHeight
            }
            targetAdHeight > pictureFullHeight -> {
                AdsRepository.getInstance().sceneTag = 2
                pictureFullHeight
            }
            targetAdHeight > pictureHeight -> {
                AdsRepository.getInstance().sceneTag = 1
                pictureHeight.toFloat()
            }
            else -> {
                AdsRepository.getInstance().sceneTag = -1
                0f
            }
        }
        // pictureBannerHeight always centres the small picture banner, whatever kind was picked;
        // when nothing fits, endScale sits halfway down the free space.
        endScale = view?.findViewById<View>(ViewIds.layoutBoost)!!.bottom.toFloat() + (targetAdHeight - targetHeight) / 2
        pictureBannerHeight = view?.findViewById<View>(ViewIds.layoutBoost)!!.bottom.toFloat() + (targetAdHeight - pictureHeight) / 2
        return if (useEndScale) endScale else pictureBannerHeight
    }

    /**
     * Stops the running segment before switching, so a looping state never keeps running under the
     * next one.
     */
    private fun showConnectionState(state: String) {
        cachedTag = state

        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.stopAnimation()

        if (splashVideo != null) {
            view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setVideoItem(splashVideo)
            playState(state)
        } else {
            // The animation is not loaded yet: decode it once the view has its size, then play the state
            view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                // Runs on the first pre-draw after registration, when the view has a size; it
                // removes itself and returns false, which skips that one frame. A call made before
                // decoding finishes registers its own listener and decode.
                override fun onPreDraw(): Boolean {
                    val parser = SVGAParser.shareParser()
                    val frameWidth = view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.width ?: 0
                    // setFrameSize sizes the decoded frames to the view; both sizes are 0 if the
                    // view is gone.
                    parser.setFrameSize(frameWidth, view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.height ?: 0)
                    parser.decodeFromAssets(SPLASH_VIDEO_KEY, object : SVGAParser.ParseCompletion {
                        override fun onComplete(videoItem: SVGAVideoEntity) {
                            splashVideo = videoItem
                            // splashVideo is stored before the view update is posted to the main
                            // dispatcher, so later state changes play without decoding.
                            GlobalScope.launch(Dispatchers.Main) {
                                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setVideoItem(videoItem)
                                playState(state)
                            }
                        }

                        // A failed decode leaves splashVideo null, so the next state change
                        // decodes again.
                        override fun onError() { }
                    })
                    view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.viewTreeObserver?.removeOnPreDrawListener(this)
                    return false
                }
            })
        }
    }

    /**
     * The !! lookups throw when the layout lacks the location arrow, the location icon or the
     * progress view.
     */
    fun initViews() {
        // Mirror icons for RTL support
        view?.findViewById<AppCompatImageView>(ViewIds.chooseLocationArrow)!!.drawable?.isAutoMirrored = true
        view?.findViewById<ImageView>(ViewIds.chooseLocation)!!.drawable?.isAutoMirrored = true

        // Initialize animation parser
        SVGAParser.shareParser().init(AppApplication.ctx()!!)

        // Configure progress view layout
        val progressView = view?.findViewById<MangoProgressView>(ViewIds.progressView)!!
        val layoutParams = progressView.layoutParams
        // Width fits three icons and two paddings, height one icon, both in dp; for example an
        // icon of 20 and a padding of 4 give 68 by 20 dp.
        layoutParams.width = DpConverter.dpToPx(requireContext(), (MangoProgressView.iconSize * 3) + (MangoProgressView.padding * 2))
        layoutParams.height = DpConverter.dpToPx(requireContext(), MangoProgressView.iconSize)
        progressView.layoutParams = layoutParams

        // Update UI based on connection state
        if (MangoRepository.getInstance().connected) {
            view?.findViewById<TextView>(ViewIds.statusText)?.text = getString(R.string.start_view_button_stop)
            if (view?.findViewById<View>(ViewIds.layoutBoost)?.visibility != View.VISIBLE) {
                view?.findViewById<View>(ViewIds.layoutBoost)?.visibility = View.VISIBLE
            }
            if (view?.findViewById<FrameLayout>(ViewIds.frameLayout)?.visibility != View.VISIBLE) {
                view?.findViewById<FrameLayout>(ViewIds.frameLayout)?.visibility = View.VISIBLE
            }
            GlobalScope.launch {
                pingServer()
            }
            // The banner loop is restarted only when setNeedsRefresh asked for it, because each
            // call cancels and replaces the running job.
            if (shouldRefreshBanner) {
                updateHomeBanner(false)
            }
        }

        // Pre-draw listener for banner layout and the start animation
        view?.findViewById<OkConstraintLayout>(ViewIds.homeRoot)?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            // Runs once, at the first pre-draw, so computeBannerHeight sees real sizes; it clears
            // startupDone, measures the banner for a premium city, then plays the one-shot start
            // segment, whose end chooses the state to loop.
            override fun onPreDraw(): Boolean {
                if (startupDone) {
                    startupDone = false
                }
                if (isServerPremium()) {
                    computeBannerHeight()
                }
                showConnectionState(START)
                view?.findViewById<OkConstraintLayout>(ViewIds.homeRoot)?.viewTreeObserver?.removeOnPreDrawListener(this)
                return false
            }
        })
    }

    /** Plays the segment of [state] from the loaded animation. */
    private fun playState(state: String) {
        // Ranges are (first frame, frame count) within splashVideo: connecting 62 to 81, connected
        // 98 to 161, unconnected 42 to 56, start 0 to 57. loops = 0 repeats a segment without end;
        // clearsAfterStop decides whether its last frame stays visible after stopAnimation.
        when (state) {
            CONNECTING -> {
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 0
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.clearsAfterStop = true
                val range = SVGARange(62, 20)
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
            }
            CONNECTED -> {
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 0
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.clearsAfterStop = true
                val range = SVGARange(98, 64)
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
            }
            UNCONNECTED -> {
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 0
                val range = SVGARange(42, 15)
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
            }
            START -> {
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.loops = 1
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.clearsAfterStop = false
                // Fires when the single start loop ends and picks the looping state from the
                // repository's current flags, then removes itself so later segments do not call it
                // again.
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setCallback(object : SVGACallback {
                    override fun onFinished() {
                        if (MangoRepository.getInstance().connected) {
                            showConnectionState(CONNECTED)
                        } else if (MangoRepository.getInstance().connecting) {
                            showConnectionState(CONNECTING)
                        } else {
                            showConnectionState(UNCONNECTED)
                        }
                        view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.setCallback(null)
                        premiumFlag = false
                    }
                    override fun onRepeat() { }
                    override fun onPause() { }
                    override fun onStep(frame: Int, percentage: Double) { }
                })
                val range = SVGARange(0, 58)
                view?.findViewById<SVGAImageView>(ViewIds.svgaImage)?.startAnimation(range)
            }
        }
    }

    fun cancelJob() {
        bannerJob?.cancel()
    }

    /**
     * Scrolls the launcher to the top before collapsing so the sheet reopens at its start;
     * onActivityResult uses it for request code 10086.
     */
    fun dismissBottomSheet() {
        if (view?.findViewById<BottomSheetLayout>(ViewIds.bottomSheet)?.isExpanded() == true) {
            (fragments.get(0) as? LauncherFragment)?.scrollToTop()
            view?.findViewById<BottomSheetLayout>(ViewIds.bottomSheet)?.collapse()
        }
    }

    /**
     * Latest round-trip value from VpnManager.checkServerConnection, written off the main thread
     * by pingServer and shown as "n ms" only when above 0.
     */
    var pingResult = 0
    /**
     * When true, onConnectSuccess skips refreshing the city row once and clears it; onConnectFail
     * clears it as well. Its setter, like autoRetry's, is renamed on the JVM because
     * setCityChanged and setAutoRetry below share those signatures.
     */
    @get:JvmName("isCityChangedValue")
    @set:JvmName("isCityChangedValue")
    var isCityChanged = false
    /**
     * When true, a failure with attempt 0 while the VIP flag is false retries on a US country
     * config instead of showing the failure dialog.
     */
    @get:JvmName("autoRetryValue")
    @set:JvmName("autoRetryValue")
    var autoRetry = false

    /**
     * Stops and clears the animation view, resizes it, then decodes the named asset once the new
     * size is laid out and starts it from frame 0; a failed decode leaves the view empty.
     */
    fun initSvgaAnimation(assetName: String) {
        findCachedView<SVGAImageView>(ViewIds.svgaImage)?.stopAnimation(true)

        // Size the animation view to 333.2dp x 170dp and lift it by 16dp.
        findCachedView<SVGAImageView>(ViewIds.svgaImage)?.layoutParams?.let { lp ->
            lp.width = DensityUtils.dp(requireContext(), 333.2f)
            lp.height = DensityUtils.dp(requireContext(), 170f)
            findCachedView<SVGAImageView>(ViewIds.svgaImage)?.setLayoutParams(lp)
            findCachedView<SVGAImageView>(ViewIds.svgaImage)?.translationY =
                -DensityUtils.dp(requireContext(), 16f).toFloat()
        }

        findCachedView<SVGAImageView>(ViewIds.svgaImage)?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                SVGAParser.shareParser().also { parser ->
                    parser.setFrameSize(findCachedView<SVGAImageView>(ViewIds.svgaImage)?.width ?: 0, findCachedView<SVGAImageView>(ViewIds.svgaImage)?.height ?: 0)
                    parser.decodeFromAssets(assetName, object : SVGAParser.ParseCompletion {
                        override fun onError() {
                        }

                        override fun onComplete(videoItem: SVGAVideoEntity) {
                            GlobalScope.launch(Dispatchers.Main) {
                                findCachedView<SVGAImageView>(ViewIds.svgaImage)?.setVideoItem(videoItem)
                                findCachedView<SVGAImageView>(ViewIds.svgaImage)?.stepToFrame(0, true)
                            }
                        }

                    })
                }

                findCachedView<SVGAImageView>(ViewIds.svgaImage)?.viewTreeObserver?.removeOnPreDrawListener(this)
                return false
            }
        })
    }

    /**
     * Returns false after collapsing an expanded sheet and true when the sheet was already
     * collapsed; the !! throws if the bottom sheet is missing.
     */
    fun handleBackPress(): Boolean {
        if (findCachedView<BottomSheetLayout>(ViewIds.bottomSheet)!!.isExpanded()) {
            val launcherFragment = fragments[0] as? LauncherFragment
            launcherFragment?.scrollToTop()
            findCachedView<BottomSheetLayout>(ViewIds.bottomSheet)!!.collapse()
            return false
        } else {
            return true
        }
    }

    /**
     * With the status flag exactly false and the VIP flag set, the label reads auto-select
     * whatever city is passed; otherwise it shows the city's nation, or auto-select for null. The
     * flag icon and premium badge always follow the city passed in, so a premium city can show the
     * auto-select label next to its own flag and badge.
     */
    fun updateSelectedCity(originalCity: CityAndServersVo2?) {
        val vipFlag = MemoryDataProvider.getCachedVipFlag() ?: false
        if (MemoryDataProvider.getCachedStatusFlag() == false && vipFlag) {
            findCachedView<TextView>(ViewIds.tvCity)?.text = context?.getString(R.string.home_auto_select)
        } else {
            findCachedView<TextView>(ViewIds.tvCity)?.text =
                originalCity?.nation ?: context?.getString(R.string.home_auto_select)
        }
        val flagRes = originalCity?.flag?.let { ObjectFormatter.flagImage(it) }
        findCachedView<ImageView>(ViewIds.ivCityFlag)?.also {
            ImageLoader.with(it).load(flagRes ?: R.drawable.ic_home_auto_select).into(it)
        }
        findCachedView<ImageView>(ViewIds.ivPremium)?.visibility = if (originalCity == null || !originalCity.isPremium) View.GONE else View.VISIBLE
    }

    /**
     * Releases the connect state (the shared isUserClick flag, isBusy, the picked city, the status
     * flag and the city-change mark), hides the content view, sends false on the toggle channel
     * and sets loadingState true and statusFlag false, then retries or reports.
     */
    fun onConnectFail(attempt: Int) {
        connectAttempts.set(false)
        isBusy.set(false)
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
        // offer never suspends; when the channel has no room the value is dropped.
        getViewModel().getToggleChannel().offer(false)
        getViewModel().loadingState.value = true
        getViewModel().statusFlag.value = false
        var showFailDialog = false
        // Only a first attempt (0) can retry, and only when autoRetry is on and the VIP flag is
        // exactly false; every other case shows the failure dialog.
        if (attempt == 0) {
            if (autoRetry && MemoryDataProvider.getCachedVipFlag() == false) {
                if (context != null) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        // Toast duration 1 is Toast.LENGTH_LONG.
                        Toast.makeText(context, getString(R.string.looking_for_other_server), 1).show()
                    }
                    // The auto-select city only decides the VIP flag; the retry itself always uses
                    // a non-premium US country config.
                    val newCity = CityAndServersVo2.createAutoSelect()
                    MemoryDataProvider.setCachedVipFlag(newCity == null || newCity.isAutoSelect)
                    getViewModel().pendingFlag.set(true)
                    connectVpn(ConnectionConfig.Builder(4).country("us").proxyHostMode(100).localDnsList(MemoryDataProvider.getPsnDomains()).isPremium(false).build())
                }
                AnalysisRepository.getInstance().logStart()
            } else {
                showFailDialog = true
            }
        } else {
            showFailDialog = true
        }

        // failureShown guards the dialog; the extra content line is used only when some network is
        // up, otherwise the dialog gets null content.
        if (showFailDialog && !failureShown.get()) {
            val content =
                if (NetworkRepository.isAnyNetworkConnected()) getString(R.string.dialog_connection_fail_content3) else null
            ConnectionFailDialogFragment.create(content).show(childFragmentManager, ConnectionFailDialogFragment.tag)
        }
    }

    /**
     * Hides and empties the ad container, refreshes the city row unless the user just changed
     * city, then slides the content view off screen and brings it back connected (isConnected).
     */
    fun onConnectSuccess() {
        // All loaded ads are destroyed and the ad container emptied before the content slides out.
        AdsRepository.getInstance().destroyAll()
        connectAttempts.set(false)
        if (findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.visibility == View.VISIBLE) {
            findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.visibility = View.INVISIBLE
        }
        if ((findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.childCount ?: 0) > 0) {
            findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.removeAllViews()
        }
        AdsRepository.getInstance().updateAdCallback()

        if (isCityChanged) {
            isCityChanged = false
        } else {
            // The row takes selectedCity (a picker result with code 2) unless it is auto-select,
            // in which case null is shown. With no picked city, or after a status-flag connection,
            // the row falls back to the cached filtered servers, and a group-2 server with no
            // picked city also sets the VIP flag.
            val shouldSetAutoSelect: Boolean
            val mode: Boolean = MemoryDataProvider.getCachedStatusFlag() != true
            if (mode) {
                val currentServer = MemoryDataProvider.getSelectedServer()
                val isGroupServer = currentServer != null && currentServer.groupId == 2
                selectedCity?.also {
                    updateSelectedCity(if (it.isAutoSelect) null else selectedCity)
                }
                shouldSetAutoSelect = selectedCity == null
                if (isGroupServer && shouldSetAutoSelect) {
                    MemoryDataProvider.setCachedVipFlag(true)
                }
            } else {
                MemoryDataProvider.setCachedStatusFlag(false)
                MemoryDataProvider.setCachedVipFlag(true)
                shouldSetAutoSelect = true
            }

            if (selectedCity != null) {
                selectedCity = null
            }
            if (shouldSetAutoSelect) {
                updateSelectedCity(MemoryDataProvider.getCachedFilteredServers())
            }
        }

        // Only a visible content view is slid out and followed by isConnected; otherwise the
        // method ends without calling isConnected.
        if (findCachedView<View>(ViewIds.contentView)?.visibility == View.VISIBLE) {

            // The root width counts once above 100 px, otherwise the screen width; moving by it
            // takes the content fully off screen in one second.
            var rootWidth = 0
            if ((findCachedView<OkConstraintLayout>(ViewIds.clHomeRoot)?.width ?: 0) > 100) {
                rootWidth = findCachedView<OkConstraintLayout>(ViewIds.clHomeRoot)!!.width
            } else {
                val context = AppApplication.getAppContext()
                rootWidth = ObjectFormatter.screenWidth(context)
            }

            // RTL moves the view toward positive x and LTR toward negative; afterwards it is
            // hidden and its translation reset so showConnectingState can bring it in from the
            // other side.
            if (findCachedView<View>(ViewIds.contentView)?.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                findCachedView<View>(ViewIds.contentView)?.animate()?.translationX(rootWidth.toFloat())
                    ?.withEndAction {
                        findCachedView<View>(ViewIds.contentView)?.visibility = View.INVISIBLE
                        findCachedView<View>(ViewIds.contentView)?.translationX = 0F
                        isConnected()
                    }?.setDuration(1000)?.start()

            } else {
                findCachedView<View>(ViewIds.contentView)?.animate()
                    ?.translationX(-rootWidth.toFloat())?.withEndAction {
                        findCachedView<View>(ViewIds.contentView)?.visibility = View.INVISIBLE
                        findCachedView<View>(ViewIds.contentView)?.translationX = 0F
                        isConnected()
                    }?.setDuration(1000)?.start()
            }
        }
    }

    /**
     * Called at the end of isConnected: clears pendingFlag, clears the usage report, sends true on
     * the toggle channel, in mode 0 loads ads and restarts the banner loop, and slides the content
     * view back in.
     */
    fun showConnectingState() {
        getViewModel().pendingFlag.set(false)
        // The ad container is made visible only while MemoryDataProvider.isStarted() is false.
        if (!MemoryDataProvider.isStarted()) {
            if (findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.visibility != View.VISIBLE) {
                findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.visibility = View.VISIBLE
            }
        }

        updateVpnData(false)
        getViewModel().getToggleChannel().offer(true)
        AppPreferences.instance.markUsedBefore()

        // Mode 0 only: a rewarded ad is requested when the container is empty, then native or
        // banner ads are requested and the banner loop starts.
        if (MemoryDataProvider.getMode() == 0) {
            if (findCachedView<FrameLayout>(ViewIds.fragmentContainer)?.childCount == 0) {
                AdsRepository.getInstance().getRewardedHolder().load(null)
            }
            AdsRepository.getInstance().toastNativeOrBannerAds()
            updateHomeBanner(false)
            AdsRepository.getInstance().updateAdCallback()
        }

        // The view starts one width off the side opposite to where onConnectSuccess moved it, so
        // the content keeps travelling in one direction, and returns in one second, turning
        // visible when the animation starts.
        if (findCachedView<View>(ViewIds.contentView)?.visibility == View.INVISIBLE) {

            if (findCachedView<View>(ViewIds.contentView)?.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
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

        // Premium ads are preloaded unless the selected server is in group 2 or a scene ad is
        // already loaded; loadVideoAd later checks for that scene ad.
        val currentServer = MemoryDataProvider.getSelectedServer()
        if (currentServer == null || currentServer.groupId != 2) {
            if (!AdsRepository.getInstance().hasLoadedSceneAd()) {
                AdsRepository.getInstance().preloadPremiumAds()
            }
        }
    }

    /**
     * Returns with pingResult unchanged when no server is selected; otherwise stores the result,
     * even 0 or below, and shows it only when positive. initViews and the banner loop call it off
     * the main thread.
     */
    suspend fun pingServer() {
        pingResult = VpnManager.checkServerConnection(MemoryDataProvider.getSelectedServer()
            ?: return)

        if (pingResult > 0) {
            withContext(Dispatchers.Main.immediate) {
                showPingResult()
            }
        }
    }


    private var isPending = false
    private var isCityPicked = false


    /**
     * Stops and clears the start view animation, restores the dimen width and height, and removes
     * any vertical offset.
     */
    fun resetStartViewSize() {
        val startView = view?.findViewById<SVGAImageView>(ViewIds.startView)
        startView?.stopAnimation(true)
        val start = view?.findViewById<SVGAImageView>(ViewIds.startView)
        val params = start?.layoutParams
        if (params != null) {
            params.width =
                requireContext().resources.getDimension(R.dimen.home_start_view_width).toInt()
            params.height =
                requireContext().resources.getDimension(R.dimen.home_start_view_height).toInt()
            view?.findViewById<SVGAImageView>(ViewIds.startView)?.layoutParams = params
            view?.findViewById<SVGAImageView>(ViewIds.startView)?.translationY = 0F
        }
    }

    /**
     * Does nothing while connected or connecting; otherwise sets pendingFlag, so checkCanConnect
     * refuses other taps, and connects automatically.
     */
    fun connectVpnIfNeeded() {
        val repo = MangoRepository.getInstance()
        if (repo.connected || repo.connecting) return
        getViewModel().pendingFlag.set(true)
        connectVpn()
        AdAnalytics.logEvent("permission_dialog_connect_vpn")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result other than RESULT_OK is ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Request 2 only records the pick: pendingFlag is set even when no city comes
                // back, and onConnectSuccess applies selectedCity to the row later and clears it.
                2 -> {
                    getViewModel().pendingFlag.set(true)
                    isCityPicked = true
                    val city: CityAndServersVo2? =
                        data?.getParcelableExtra("city")
                    city?.let {
                        selectedCity = city
                    }
                }

                // Request 10086 applies the city at once: the sheet collapses, the VIP flag is
                // cleared and the city is cached and shown; a missing extra caches null and shows
                // auto-select.
                10086 -> {
                    dismissBottomSheet()
                    getViewModel().pendingFlag.set(true)
                    val city: CityAndServersVo2? = data?.getParcelableExtra("city")
                    MemoryDataProvider.setCachedVipFlag(false)
                    MemoryDataProvider.setCachedCityServers(city)
                    updateSelectedCity(city)
                }

                else -> return
            }
        }
    }

    fun setAutoRetry(value: Boolean) { autoRetry = value }

    // Set apps that don't use the proxy
    suspend fun setNotUseProxyApps(): Unit = withContext(Dispatchers.IO) {
        // Runs on IO and returns without changes when no context is available. Packages from the
        // app-info table are added to launchableAppPackages unless already listed, the list goes
        // to VpnManager with false, and then the smooth-casting option, false when unset.
        val ctx = context ?: AppApplication.getAppContext() ?: return@withContext
        val db = AppDatabase.getDatabase(ctx).getAppInfoDao()
        val proxyAppPackages = db.getAllAppInfo()?.mapNotNull { it.packageName }
        val selectedAppPackages =
            MangoRepository.getInstance().launchableAppPackages
        proxyAppPackages?.forEach {
            if (!selectedAppPackages.contains(it)) {
                selectedAppPackages.add(it)
            }
        }

        VpnManager.changeVpnProxySetting(selectedAppPackages, false)
        val opt = MemoryDataProvider.getLogConfig() ?: false
        VpnManager.changeVpnSmoothCasting(opt)
    }

    // Set city changed
    fun setCityChanged(value: Boolean) { isCityChanged = value }

    // Show confirm dialog that plays a video ad
    fun showConfirmVideoAd(servers: List<Server>) {
        // Without a view the flags set by the connect flow are released on the main thread, so the
        // connect layout can be tapped again.
        if (!isViewReady()) {
            GlobalScope.launch(Dispatchers.Main) {
                view?.findViewById<ConstraintLayout>(ViewIds.connectLayout)?.isClickable = true
                getViewModel().pendingFlag.set(false)
                isBusy.set(false)
            }
            return
        }
        // Left shows premium servers behind a rewarded ad, right connects on normal servers, and
        // close releases the connect layout, pendingFlag and isBusy without connecting.
        val dlg = BoostConfirmDialogFragment.create(
            leftButton = object : ConfirmVideoDialogFragment.OnButtonClickListener {
                override fun onClick() {
                    showServerList(servers)
                }
            },
            rightButton = object : ConfirmVideoDialogFragment.OnButtonClickListener {
                override fun onClick() {
                    onNormalServersUpdated()
                }
            },
            closeButton = object : ConfirmVideoDialogFragment.OnButtonClickListener {
                override fun onClick() {
                    view?.findViewById<ConstraintLayout>(ViewIds.connectLayout)?.isClickable = true
                    getViewModel().pendingFlag.set(false)
                    isBusy.set(false)
                }
            })
        dlg.show(childFragmentManager, BoostConfirmDialogFragment.tag)
    }

    // Show speed vpn animation
    fun showSpeedVpnAnimation() {
        // Plays the boost sequence on the main thread: the status text blinks to the boosting
        // label, the info rows hide and the ping reads waiting while the start view nudges left
        // and back. When the outer animation ends the server list dialog is dismissed, the view
        // nudges again, and the connected look and the connect flags are restored.
        GlobalScope.launch(Dispatchers.Main) {
            view?.findViewById<SVGAImageView>(ViewIds.startView)?.animate()
                ?.withStartAction {
                    view?.findViewById<TextView>(ViewIds.statusText)?.animate()
                        ?.alpha(0.5F)
                        ?.setDuration(500)
                        ?.withEndAction {
                            view?.findViewById<TextView>(ViewIds.statusText)?.animate()
                                ?.alpha(1F)
                                ?.setDuration(500)
                                ?.withStartAction {
                                    view?.findViewById<TextView>(ViewIds.statusText)?.text =
                                        getString(R.string.boosting)
                                }
                        }
                        ?.start()

                    view?.findViewById<LinearLayout>(ViewIds.firstInfoLayout)?.visibility =
                        View.INVISIBLE
                    view?.findViewById<LinearLayout>(ViewIds.secondInfoLayout)?.visibility =
                        View.INVISIBLE
                    view?.findViewById<TextView>(ViewIds.pingText)?.text =
                        getString(R.string.ping_waiting)
                    view?.findViewById<SVGAImageView>(ViewIds.startView)?.animate()
                        ?.alpha(0.4F)
                        ?.translationX(-resources.getDimension(R.dimen.home_start_view_width) / 5)
                        ?.setDuration(500)
                        ?.withEndAction {
                            view?.findViewById<SVGAImageView>(ViewIds.startView)?.animate()
                                ?.alpha(1F)
                                ?.translationX(0F)
                                ?.setDuration(500)
                                ?.withStartAction {
                                    setSelectedTag("speedvpn")
                                }
                        }
                        ?.start()
                }
                ?.setDuration(5000)
                ?.withEndAction {
                    hideServerList()
                    view?.findViewById<SVGAImageView>(ViewIds.startView)?.animate()
                        ?.alpha(0.5F)
                        ?.translationX(-resources.getDimension(R.dimen.home_start_view_width) / 5)
                        ?.setDuration(500)
                        ?.withEndAction {
                            view?.findViewById<SVGAImageView>(ViewIds.startView)?.animate()
                                ?.alpha(1F)
                                ?.translationX(0F)
                                ?.setDuration(500)
                                ?.withStartAction {
                                    showConnected()
                                    showConnectionState("connected")
                                }
                                ?.start()
                            // Released in the end action of the last nudge, while the return
                            // movement and the connected segment start.
                            view?.findViewById<ConstraintLayout>(ViewIds.connectLayout)?.isClickable = true
                            getViewModel().pendingFlag.set(false)
                            isBusy.set(false)
                            view?.findViewById<LinearLayout>(ViewIds.firstInfoLayout)?.visibility =
                                View.VISIBLE
                            view?.findViewById<LinearLayout>(ViewIds.secondInfoLayout)?.visibility =
                                View.VISIBLE
                        }?.start()
                }?.start()
        }
    }

    private var isProxyActive = false
    private var hasSavedState: Boolean = false

    private lateinit var root: View
    /**
     * Set true by the banner loop when it re-requests ads; cleared on failure, stop and a
     * network-loss close.
     */
    private val animationRunning = AtomicBoolean(false)


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Records a restore; isConnected then does not replay the connected segment.
        hasSavedState = savedInstanceState != null
        root = inflater.inflate(R.layout.fragment_home, container, false)
        return root
    }

    /**
     * Called once the content view has slid out after a connection: makes the connect layer
     * clickable, hides the progress, shows the stop label, plays a pending boost or the connected
     * look, and ends in showConnectingState, which brings the content back.
     */
    fun isConnected() {
        view?.findViewById<ConstraintLayout>(ViewIds.connectLayer)?.apply {
            isClickable = true
        }

        isProxyActive = false
        isBusy.set(false)
        if (view?.findViewById<MangoProgressView>(ViewIds.progress)?.visibility == View.VISIBLE) {
            view?.findViewById<MangoProgressView>(ViewIds.progress)?.visibility =
                View.GONE
        }

        view?.findViewById<TextView>(ViewIds.statusText)?.apply {
            text = getString(R.string.start_view_button_stop)
        }
        // A pending boost (boostState 1) plays once here, and the connected segment then starts
        // from the inner start action instead of the else branch.
        if (boostState == 1) {
            boostState = 0
            startBoostAnimation()
            // Shifts the animation view left by a fifth of home_start_view_width while fading to
            // half opacity; with a 160dp width that is 32dp.
            view?.findViewById<SVGAImageView>(ViewIds.animView)?.animate()?.alpha(0.5f)
                ?.translationX(-resources.getDimension(R.dimen.home_start_view_width) / 5)
                ?.setDuration(500)?.withEndAction {
                    // The return animation is started implicitly by the view on its next frame
                    view?.findViewById<SVGAImageView>(ViewIds.animView)?.animate()
                        ?.alpha(1f)?.translationX(0f)?.setDuration(500)?.withStartAction {
                            showConnected()
                            showConnectionState("connected")
                        }
                }?.start()
        } else {
            // After a restore the start segment's end callback already selects the connected loop,
            // so it is not started here.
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
        showConnectingState()
    }

    /**
     * rewarded and the list are captured by the callback, so onRewarded's result is seen in
     * onAdClosed. Example: servers A (premium) and B (free) give [A, B] after a reward and [B]
     * without one; an empty result shows no dialog. When the ad cannot be shown, SettingsActivity
     * opens instead.
     */
    private fun showServerList(serverList: List<Server>) {
        var rewarded = false
        var filteredServerList = ArrayList<Server>()
        AdsRepository.instance.showUnlockPremiumServerRewardedAd(
            requireActivity(),
            object : ServerListCallback {
                override fun onAdShowFailed() {
                    startActivity(Intent(requireActivity(), SettingsActivity::class.java))
                }

                override fun onRewarded() {
                    rewarded = true
                }

                override fun onAdClosed() {
                    serverList.forEach { server ->
                        if (rewarded || !server.isPremium) {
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
                                    // which is the tapped index into filteredServerList, the list
                                    // the dialog received.
                                    startConnecting(
                                        ConnectionConfig.Builder(4)
                                            .quickConnectServer(filteredServerList[which])
                                            .proxyHostMode(100)
                                            .localDnsList(MemoryDataProvider.psnDomains)
                                            .build(),
                                        false
                                    )
                                    // "servers" matches no branch in playState, so the animation
                                    // stops until the next state arrives.
                                    showConnectionState("servers")
                                }
                            }
                        }.show(parentFragmentManager, ServerListDialogFragment.tag)
                    }
                }
            })
    }


    /**
     * Drops the status text by half its height while fading to 0.2, then brings it back with the
     * boost label in #669900 and hands over to showConnecting; each half takes 500 ms.
     */
    private fun startBoostAnimation() {
        view?.findViewById<TextView>(ViewIds.statusText)?.animate()?.alpha(0.2f)
            ?.translationY((view?.findViewById<TextView>(ViewIds.statusText)?.height?.times((0.5f))
                ?: 0f))?.setDuration(500)?.withStartAction {
                // Cross-fades the connect layer background from the selector drawable to the green
                // one over the same 500 ms as the text fade.
                // The two drawables are faded into each other (ofArgb on their resource ids would
                // have interpolated the ids as colours).
                view?.findViewById<ConstraintLayout>(ViewIds.connectLayer)?.let { layer ->
                    val fade = TransitionDrawable(arrayOf(
                        ContextCompat.getDrawable(layer.context, R.drawable.bg_connect_tv_selecter)!!,
                        ContextCompat.getDrawable(layer.context, R.drawable.bg_connect_tv_green)!!
                    ))
                    layer.background = fade
                    fade.startTransition(500)
                }
            }?.withEndAction {
                view?.findViewById<TextView>(ViewIds.statusText)?.animate()?.alpha(1f)
                    ?.translationY(0f)?.setDuration(500)?.withStartAction {
                        view?.findViewById<TextView>(ViewIds.statusText)?.text =
                            getString(R.string.boost_speed)
                        view?.findViewById<TextView>(ViewIds.statusText)
                            ?.setTextColor(Color.parseColor("#669900"))
                    }?.withEndAction {
                        showConnecting()
                    }?.start()
            }?.start()
    }

    private fun showStopAnimation() {
        // Reverse of the boost background change: green back to the selector drawable.
        // The two drawables are faded into each other (ofArgb on their resource ids would
        // have interpolated the ids as colours).
        view?.findViewById<ConstraintLayout>(ViewIds.connectLayer)?.let { layer ->
            val fade = TransitionDrawable(arrayOf(
                ContextCompat.getDrawable(layer.context, R.drawable.bg_connect_tv_green)!!,
                ContextCompat.getDrawable(layer.context, R.drawable.bg_connect_tv_selecter)!!
            ))
            layer.background = fade
            fade.startTransition(500)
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


    /**
     * Without a connected network only a failure dialog is shown. Otherwise, on
     * MemoryDataProvider's executor dispatcher, the per-app proxy settings are applied first so
     * they are in place before VpnManager.connect runs with the given config or an automatic one.
     */
    private fun startConnecting(connectionConfig: ConnectionConfig?, hasRewarded: Boolean = false) {
        if (NetworkRepository.isAnyNetworkConnected()) {
            GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
                setNotUseProxyApps()
                if (AppApplication.appContext != null) {
                    // Written just before the connect call, and only when the app context exists.
                    isConfirmShown = hasRewarded
                    if (connectionConfig == null) {
                        // Automatic connect: the cached random country, or "us" when none is
                        // cached, with premium taken from hasRewarded.
                        VpnManager.connect(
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
                        VpnManager.connect(
                            AppApplication.appContext!!, connectionConfig
                        )
                    }
                }
            }
        } else {
            // No network: report the failure on the main thread unless the state is being saved
            runBlocking(Dispatchers.Main.immediate) {
                // runBlocking on Main.immediate runs inline on the main thread and otherwise
                // blocks the calling thread until this block is done; with the state saved the
                // dialog is skipped because showing it would throw.
                if (isStateSaved.get()) return@runBlocking
                ConnectionFailDialogFragment.create(
                    context?.getString(R.string.dialog_connection_fail_content2)
                ).show(parentFragmentManager, ConnectionFailDialogFragment.tag)
            }
        }
    }




    private var startVideoEntity: SVGAVideoEntity? = null
    private var connectionTag: String? = null
    private var pendingConnect = false
    private var job: Job? = null
    private var serverPremium = false

    /**
     * Every observer is tied to viewLifecycleOwner; several consume one-shot events by writing
     * null or false back to the same LiveData, so each event is handled once.
     */
    fun subscribeToModel() {
        // Any true value toasts; onConnectFail sets it false.
        viewModel.statusFlag.observe(viewLifecycleOwner) { status ->
            if (status == true) HomeSingleToast.showToast(requireContext(), "connecting, try again later") }

        viewModel.connectionClosedState.observe(viewLifecycleOwner) { data ->
            val stopReason = data.stopReason
            when (stopReason) {
                // These stop reasons leave the screen unchanged
                2, 5, 3, 31, 32, 33, 11, 10, 12 -> {
                }
                else -> {
                    // For every other reason the status row is reset to tap-to-connect with no
                    // rates.
                    viewModel.publishVpnData(
                        HomeViewModel.VpnData(
                            null, null, null, null, null, null, null, null, null,
                            context?.getString(R.string.home_tap_to_connect)
                        )
                    )
                    // Reason 4 also returns the whole screen to disconnected: repository state 0,
                    // banner loop cancelled, unconnected loop, start label, progress mask hidden,
                    // status group clickable and flags released. Other reasons publish a usage
                    // report from the close data.
                    val reasonNet = stopReason == 4
                    if (reasonNet) {
                        MangoRepository.getInstance().setVpnState(0)
                        onDisconnected()
                        showConnectionState("unconnected")
                        this.tvStart?.text = getString(R.string.start_view_button_start)
                        pendingConnect = false
                        if (this.pbScanMask?.isVisible == true) this.pbScanMask?.isVisible = false
                        this.homeStatusGroup?.isClickable = true
                        animationRunning.set(false)
                        viewModel.pendingFlag.set(false)

                        this.tvStart?.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.theme_light_green
                            )
                        )
                    } else {
                        applyVpnData(true, data)
                    }
                }
            }
        }

        // A local shared by the actionState and vpnActionEvents observers:
        // ACTION_VPN_SUCCESS_SHOW_ADS outside step 1 sets it, and the next ACTION_VPN_SUCCESS on
        // vpnActionEvents skips its direct onConnectSuccess once and clears it. Each
        // subscribeToModel call starts it at false.
        var adsShown = false

        viewModel.actionState.observe(viewLifecycleOwner) { action ->
            when (action) {
                "com.miderex.vpnsdk.ACTION_VPN_SUCCESS" -> {
                    // Ends the progress loop started on ACTION_VPN_CONNECTING, which runs while
                    // pendingConnect is true.
                    pendingConnect = false
                }

                "com.miderex.vpnsdk.ACTION_VPN_CONNECTING" -> {
                    if (serverPremium) {
                        serverPremium = false
                    }
                    // Repository state 2 while connecting; failure, stop and network-loss close
                    // set 0, and the success paths set 1.
                    MangoRepository.getInstance().setVpnState(2)
                    viewModel.pendingFlag.set(true)
                    pendingConnect = true

                    this.homeStatusGroup?.isClickable = false
                    if (connectStep == 1) {
                        this.tvStart?.text = getString(R.string.boosting)
                        setSelectedTag("speedvpn")
                    } else {
                        // The status text slides down half its height in 400 ms; its start action
                        // starts the progress loop only when the mask was hidden, so a repeated
                        // connecting event does not start a second loop.
                        this.tvStart?.animate()?.withStartAction {
                            if (this.pbScanMask == null || this.pbScanMask?.isVisible == false) {
                                this.pbScanMask?.isVisible = true
                                var progress = 0

                                // Progress climbs by 2 up to 20 and then by 5, waiting 100 ms
                                // after 0 and 20 ms otherwise; at 100 it holds 300 ms and
                                // restarts. That is 26 updates and about 0.9 s per sweep; while
                                // the screen is hidden it only waits 100 ms per pass.
                                GlobalScope.launch(Dispatchers.Main) {
                                    while (pendingConnect) {
                                        if (!isVisible) {
                                            delay(100)
                                            continue
                                        }
                                        this@HomeFragment.pbScanMask?.setProgress(progress)
                                        delay((if (progress == 0 ) 100 else 20 ).toLong())
                                        progress += (if (progress < 20) 2 else 5 )
                                        if (progress >= 100) {
                                            this@HomeFragment.pbScanMask?.setProgress(100)
                                            delay(300)
                                            progress = 0
                                        }
                                    }
                                }
                            }
                            this.tvStart?.setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.connecting_color
                                )
                            )
                            this.tvStart?.text = getString(R.string.home_connecting)
                        }?.translationY((this.tvStart?.height ?: 0) * 0.5f)?.setDuration(400)?.start()

                        showConnectionState("connecting")
                    }
                }

                "com.miderex.vpnsdk.ACTION_VPN_FAIL" -> {
                    MangoRepository.getInstance().setVpnState(0)
                    pendingConnect = false
                    this.homeStatusGroup?.isClickable = true
                    animationRunning.set(false)
                    viewModel.pendingFlag.set(false)
                    // A step-1 attempt may have resized the start view; the dimen size is restored
                    // only when it is known and differs from the current width.
                    if (connectStep == 1) {
                        val params = this.lottieStart?.layoutParams
                        if (null != params) {
                            val w = context?.resources?.getDimension(R.dimen.home_start_view_width)?.toInt() ?: 0
                            if (w > 0 && params.width != w) {
                                params.width = w
                                params.height = requireContext().resources.getDimension(R.dimen.home_start_view_height).toInt()
                                this.lottieStart?.layoutParams = params
                                this.lottieStart?.translationY = 0f
                            }
                        }
                    }
                    showConnectionState("unconnected")
                    if (this.pbScanMask?.isVisible == true) this.pbScanMask?.isVisible = false
                    this.tvStart?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.theme_light_green
                        )
                    )
                    this.tvStart?.animate()?.translationY(0.toFloat())?.setDuration(400)?.start()
                    this.tvStart?.text = getString(R.string.start_view_button_start)
                    // The failed step becomes the retry count before the step is reset.
                    setRetryCountFor(connectStep)
                    connectStep = 0
                }

                "com.miderex.vpnsdk.ACTION_VPN_STOP" -> {
                    MangoRepository.getInstance().setVpnState(0)
                    pendingConnect = false
                    if (this.pbScanMask?.isVisible == true) this.pbScanMask?.isVisible = false
                    this.homeStatusGroup?.isClickable = true
                    animationRunning.set(false)
                    viewModel.pendingFlag.set(false)
                    this.tvStart?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.theme_light_green
                        )
                    )
                    this.tvStart?.animate()?.translationY(0.toFloat())?.setDuration(400)?.start()
                    showConnectionState("unconnected")
                    this.tvStart?.text = getString(R.string.start_view_button_start)
                    // Also cancels the banner loop and hides the boost row.
                    onDisconnected()
                }

                "com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS" -> {
                    // proxyActive is the shared isUserClick flag, the same one onConnectSuccess
                    // clears as connectAttempts.
                    proxyActive.set(true)
                    val para = retryCount
                    AnalysisRepository.instance.logStatus(para)

                    // Step 1 stores a status flag of true, which makes onConnectSuccess fall back
                    // to auto-select; other steps mark adsShown for vpnActionEvents.
                    if (connectStep == 1) {
                        MemoryDataProvider.setCachedStatusFlag(true)
                    } else {
                        adsShown = true
                    }
                }
            }
        }

        // Handles the connected server: counts the day's connection, starts completion through the
        // interstitial path or directly, arms the banner refresh, marks the repository connected
        // and shows the server as the current city.
        viewModel.serverState.observe(viewLifecycleOwner) {
            if (it != null) {
                // Consumed at once; the null this emits is skipped by the check above.
                viewModel.serverState.value = null
                val repository = AdsRepository.instance
                repository.wakeupDefault()
                // Runs on GlobalScope's default dispatcher; the daily counter rises only while
                // below retryLimit. A visible screen goes on through adsEnabled, a hidden one
                // calls onConnectSuccess at once on the main thread and sends false on the toggle
                // channel.
                GlobalScope.launch {
                    val memory = MemoryDataProvider
                    if (memory.getDailyCounter() < memory.retryLimit) {
                        withContext(memory.executorDispatcher) {
                            MemoryDataProvider.increaseDailyCounter()
                        }
                    }
                    if (isVisible) {
                        viewModel.adsEnabled.postValue(true)
                    } else {
                        GlobalScope.launch(Dispatchers.Main) {
                            onConnectSuccess()
                            viewModel.getToggleChannel().offer(false)
                        }
                    }
                }
                // Arms placement of the next usable banner; both offsets are zeroed so
                // computeBannerHeight measures the current layout and refreshes both.
                adRefreshPending.set(true)
                endScale = 0f
                pictureBannerHeight = 0f
                endScale = computeBannerHeight(true)
                MangoRepository.getInstance().setVpnState(1)
                AdsRepository.instance.refreshAds()
                // The server becomes the cached city, premium when its group id is 2; a set VIP
                // flag is cleared so the row shows this city and not auto-select.
                val city = CityAndServersVo2(
                    it.cityId,
                    null,
                    it.cityName,
                    it.nation,
                    it.abbreviation,
                    null,
                    it.groupId == 2,
                    it.serverId
                )
                city.rating = it.rating
                city.config = it.config
                MemoryDataProvider.setCachedCityServers(city)
                if (MemoryDataProvider.cachedVipFlag == true) {
                    MemoryDataProvider.setCachedVipFlag(false)
                }
                updateSelectedCity(city)
            }
        }

        // The stored pair's first value is a version code and its second a time in ms. Example:
        // stored version 5, offered version 5 not forced: hidden until three days after the stored
        // time; a stored 6 hides 5 for good; an offered 6 shows on the first emission of this
        // instance, and a forced one always shows.
        viewModel.upgradeInfo.observe(viewLifecycleOwner, Observer<UpgradeInfo> { info ->
            val prefs = AppPreferences.upgradeInfo
            if (prefs.first >= info.versionCode && !info.forced()) {
                if (prefs.first != info.versionCode) return@Observer
                // three days
                if (prefs.second + 259200000 > Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time) return@Observer
            }
            if (firstShow.compareAndSet(true, false) || info.forced()) {
                UpgradeFragment.newInstance(info)
                    .show(childFragmentManager, "UpgradeFragment")
            }
        })

        // Rates are drawn only while no connect is pending; download and upload are each hidden
        // first and shown only when their rate is present, formatted by DataConverter.
        viewModel.vpnDataState.observe(viewLifecycleOwner) { v ->
            if (!pendingConnect && !viewModel.pendingFlag.get()) {
                iv_traffic_download?.visibility = View.INVISIBLE
                tv_connect_traffic_download?.visibility = View.INVISIBLE
                homeDownloadLayout?.visibility = View.INVISIBLE
                v?.rxRate?.also {
                    iv_traffic_download?.visibility = View.VISIBLE
                    tv_connect_traffic_download?.visibility = View.VISIBLE
                    tv_connect_traffic_download?.text = DataConverter.formatRate(it.toLong())
                    homeDownloadLayout?.visibility = View.VISIBLE
                }
                homeUploadIcon?.visibility = View.INVISIBLE
                homeUploadText?.visibility = View.INVISIBLE
                homeUploadLayout?.visibility = View.INVISIBLE
                v?.txRate?.also {
                    homeUploadIcon?.visibility = View.VISIBLE
                    homeUploadText?.visibility = View.VISIBLE
                    homeUploadText?.text = DataConverter.formatRate(it.toLong())
                    homeUploadLayout?.visibility = View.VISIBLE
                }
                connectText?.text = v?.description
            }
        }

        // Only a definite true or false changes the error label; null leaves it as it is.
        viewModel.networkStatus.observe(viewLifecycleOwner) {
            if (true == it) {
                this.tvError?.visibility = View.INVISIBLE
            } else if (false == it) {
                this.tvError?.visibility = View.VISIBLE
            }
        }

        // Consumed by writing false. When no interstitial is shown onConnectSuccess runs now;
        // otherwise the result goes to rewardedPending. The ad scene becomes 4 either way.
        viewModel.adsEnabled.observe(viewLifecycleOwner) { enabled ->
            if (true == enabled) {
                viewModel.adsEnabled.value = false
                val shouldShow = AdsRepository.instance.tryShowInterstitial(AdsRepository.interstitialSlot, false)
                if (!shouldShow) {
                    onConnectSuccess()
                } else {
                    viewModel.rewardedPending.value = shouldShow
                }
                AdsRepository.instance.setAdScene(4)
            }
        }

        // The value is divided by 86400 (the seconds in a day) and rounded up: 90000 gives 2 and
        // the plural text, 3600 gives 1 and the singular text, and 0 leaves the label unchanged.
        viewModel.invitationEvent.observe(viewLifecycleOwner) { info ->
            val remainingDays =
                Math.ceil((info.leftOverAdsFreeDays ?: 0L).toDouble() / (60 * 24 * 60)).toInt()

            if (remainingDays > 1) {
                tv_home_activity_desc?.text = getString(
                    R.string.invitation_awarded_leftover_ads_free_days,
                    remainingDays.toString()
                )
            } else if (remainingDays == 1) {
                tv_home_activity_desc?.text = getString(
                    R.string.invitation_awarded_leftover_ads_free_day,
                    remainingDays.toString()
                )
            }
        }

        // Ignored without invitees or without ad-free days left. The reward dialog, with seven per
        // invitee, is shown while the stored count is at most 5; the invitation data is then reset
        // to an empty InvitationInfo.
        viewModel.inviteeEvent.observe(viewLifecycleOwner) { info ->
            when {
                info == null || info.invitees <= 0 -> return@observe
                info.getNoAdsLeftOverDays() <= 0 -> return@observe
                else -> {
                    val prefs = AppPreferences
                    if (prefs.rewardShownCount <= 5) {
                        RewardResultDialog.newInstance(info.invitees * 7).show(
                           childFragmentManager,
                           RewardResultDialog.TAG
                        )
                        prefs.incrementCount()
                    }
                    viewModel.inviteRepository?.getInvitationLiveData()?.postValue(InvitationInfo(0, "", 0))
                }
            }
        }

        // Opens the usage screen once per report and consumes the event by writing null.
        viewModel.usageReportEvent.observe(viewLifecycleOwner) { report ->
            if (report == null) return@observe
            UsageActivity.start(requireContext(), report)
            viewModel.usageReportEvent.value = null
        }

        // connectOnce shows an ad and returns it; the listener completes the connection when that
        // ad is dismissed.
        viewModel.toastEvent.observe(viewLifecycleOwner) {
            if (it != false && it != null) {
                var shownAd: Ad? = null

                val listener = object : Ad.AdListenerAdapter() {
                    override fun onDismiss() {
                        super.onDismiss()
                        shownAd?.removeListener(this)
                        shownAd = null
                        viewModel.pendingFlag.set(false)
                        onConnectSuccess()
                    }
                }
                shownAd = viewModel.connectOnce(listener)
                // With no ad to show, the dismissal runs directly, so the connection is still
                // completed.
                if (null == shownAd) listener.onDismiss()
            }
        }

        // Native ads are placed in fl_ads only while the nation score is 0 or below; the listener
        // detaches itself on dismissal.
        AdsRepository.instance.nativeAdLiveData.observe(viewLifecycleOwner) { ad ->
            if (ad != null && MemoryDataProvider.cachedNationScore <= 0) {
                val listener = object : Ad.AdListenerAdapter() {
                    override fun onDismiss() {
                        super.onDismiss()
                        ad.removeListener(this)
                    }
                }
                AdsRepository.instance.showLoadedNativeAd(
                    ad,
                    listener,
                    fl_ads,
                    16
                )
            }
        }

        AdsRepository.instance.bannerAdLiveData.observe(viewLifecycleOwner) { ad ->
            if (ad == null) {
                return@observe
            }
            // With a refresh pending, a banner without a view is destroyed and the next one
            // requested; the flag stays set so that next banner is placed instead.
            if (adRefreshPending.get() && ad.adView() == null) {
                // 如果此时广告不可用释放刚刚创建的Ad对象
                ad.destroy()
                AdsRepository.instance.bannerAdLiveData.value = null
                AdsRepository.instance.loadNextBanner()
            }
            else if (adRefreshPending.compareAndSet(true, false)) {
                // Banner mode 3: a type-66 banner is dropped when a ready PangleBannerAd already
                // waits in queue 66, leaving the container as it is and the pending flag already
                // cleared; any other type empties the container and destroys that ready banner.
                // Other modes only empty the container.
                when(MemoryDataProvider.bannerMode) {
                    3 -> {
                        if (ad.type() == 66) {
                            val queue = AdsRepository.instance.adQueues[66]
                            (queue?.second?.firstOrNull { it.isReady() } as? PangleBannerAd)?.let {
                                return@observe
                            }
                        } else {
                            if ((fl_ads?.childCount ?: 0) > 0) fl_ads?.removeAllViews()
                            val queue = AdsRepository.instance.adQueues[66]
                            (queue?.second?.firstOrNull { it.isReady() } as? PangleBannerAd)?.destroy()
                        }
                    }
                    else -> {
                        if ((fl_ads?.childCount ?: 0) > 0) fl_ads?.removeAllViews()
                    }
                }

                // Types 16 and 66 sit at the small-picture offset, every other type at the offset
                // of the ad kind chosen by computeBannerHeight.
                fl_ads?.y = when (ad.type()) {
                    16, 66 -> computeBannerHeight(false)
                    else -> computeBannerHeight(true)
                }
                var shownAd: Ad? = null
                val listener = object : Ad.AdListenerAdapter() {
                    override fun onDismiss() {
                        super.onDismiss()
                        shownAd?.removeListener(this)
                        shownAd = null
                    }
                }

                AdsRepository.instance.showLoadedNativeAd(
                    ad,
                    listener,
                    fl_ads,
                    16
                )

                // Hides the close button inside the placed banner layout.
                fl_ads?.findViewById<ImageView>(R.id.iv_ad_close)?.visibility = View.GONE
            }
        }

        // A true value stores the banner refresh request and, when connected, restarts the banner
        // loop at once.
        viewModel.showAdsFlag.observe(viewLifecycleOwner) { value ->
            if (value) setConnectedState(true)
        }

        // A true value opens the location picker on its default tab, reporting back with request
        // code 2.
        viewModel.rewardedReady.observe(viewLifecycleOwner) {
            if (it) openLocationPicker(false)
        }

        // 注册 connectedState 的观察
        MangoRepository.getInstance().connectedState.observe(viewLifecycleOwner) { value ->
            if (!value) return@observe
            // When the app was installed by a package other than itself, the installer dialog
            // replaces the VPN permission dialog.
            val pkg = SdcardHelper.getInstallerPackage(context)
            if (pkg?.isNotEmpty() == true && pkg != context?.packageName) {
                SdcardHelper.showInstallerDialog(activity, pkg, childFragmentManager)
                MangoRepository.getInstance().connectedState.postValue(false)
                viewModel.pendingFlag.set(false)
                return@observe
            }

            // Shown each time the flag turns true; postValue(false) resets it asynchronously so
            // one event gives one dialog.
            val dialog = CommonDialogFragment.newInstance(
                "546:256",
                R.drawable.bg_vpn_permission_dialog,
                getString(R.string.dialog_permission_vpn_title),
                getString(R.string.dialog_permission_vpn_content),
                null,
                PermissionDismissListener(this)
            )
            dialog.show(childFragmentManager, CommonDialogFragment.TAG)
            MangoRepository.getInstance().connectedState.postValue(false)
            viewModel.pendingFlag.set(false)
        }

        // 监听 connectingState 状态，为 true 时显示警告弹窗
        MangoRepository.getInstance().connectingState.observe(viewLifecycleOwner) { value ->
            if (!value) return@observe
            // Skipped while isBusy is set; unlike connectedState, this flag is not reset after
            // showing the dialog.
            if (isBusy.get()) return@observe
            val dialog = CommonDialogFragment.newMessageInstance(
                "546:256",
                R.drawable.bg_installing_never,
                getString(R.string.dialog_connection_fail_dont_install_on_sdcard),
                getString(R.string.dialog_connection_fail_install_on_sdcard, getString(R.string.real_app_name))
            )
            dialog.show(childFragmentManager, CommonDialogFragment.TAG)
        }

        // The success event is consumed by writing null. Unless adsShown marks it to be skipped,
        // it refreshes the city row, marks the repository connected, refreshes ads and completes
        // the connection.
        AppApplication.vpnActionEvents.observe(viewLifecycleOwner) {
            if (it == "com.miderex.vpnsdk.ACTION_VPN_SUCCESS") {
                AppApplication.vpnActionEvents.value = null

                if (adsShown) {
                    adsShown = false
                } else {
                    updateSelectedCity(MemoryDataProvider.cachedCityServers)
                    MangoRepository.getInstance().setVpnState(1)
                    AdsRepository.instance.refreshAds()
                    onConnectSuccess()
                }
            }
        }
    }

    /**
     * Created on first use by findCachedView and emptied in onDestroyView, so views of a destroyed
     * hierarchy are never returned.
     */
    private var cachedViews: java.util.HashMap<Int, View>? = null
    private var stateFlag = false
    // Another name for the one activity-scoped HomeViewModel (viewModel)
    private val viewModelDelegate: HomeViewModel get() = viewModel

    private var cancelled = AtomicBoolean(false)
    /**
     * onConnectFail shows its failure dialog only while this is false.
     */
    private var failureShown = AtomicBoolean(false)
    // 防抖标记：防止视频广告加载被重复触发
    private val pendingAdFlag = AtomicBoolean(false)

    // banner 后台轮询的秒级计数
    private var bannerTicks = 0

    private var currentServerPosition: Int = 0

    /**
     * 上报当前连接状态的用量信息。
     * - 已连接：从 [HomeViewModel.VpnData] 拼装 [UsageReport]
     * - 未连接：写空
     */
    fun publishUsageReport(connected: Boolean, vpnData: HomeViewModel.VpnData?) {
        if (!connected) {
            viewModelDelegate.usageReportState.value = null
            return
        }
        val abbreviation = vpnData?.abbreviation
        // Example: abbreviation "US" gives secondaryUrl + "US.png" and looks up key "us";
        // Locale.ENGLISH keeps the lowercasing from changing letters the way some locales do, such
        // as a dotless i. A missing key gives a null id.
        val flagUrl = ApiUrls.instance.secondaryUrl + (vpnData?.abbreviation ?: "us") + ".png"
        // 按国家缩写查出对应的数值，与旗帜地址组成一对
        val cityId = CityList.getFlagDrawableIds()[(vpnData?.abbreviation ?: "us").lowercase(Locale.ENGLISH)]
        val flagData = Pair(flagUrl, cityId)
        val host = vpnData?.host
        // Missing fields default to 0, false or -1, so a report is built even from null data.
        val durationSec = vpnData?.duration ?: 0L
        val rxRate = vpnData?.rxRate ?: 0L
        val txRate = vpnData?.txRate ?: 0L
        val premium = vpnData?.isPremium ?: false
        val cityId2 = vpnData?.cityId ?: -1
        val serverId = vpnData?.serverId ?: -1
        // 最后一个参数固定为 -1
        val report = UsageReport(abbreviation, flagData, host, durationSec, rxRate, txRate, premium, cityId2, serverId, -1)
        viewModelDelegate.usageReportState.value = report
    }

    /**
     * 启动后台 banner 轮询协程，约每 10 秒一轮：
     * 条件满足时 ping 服务器，失败次数超过 1 时刷新广告。
     */
    fun updateHomeBanner(isReconnecting: Boolean) {
        // Cancelling first keeps a single loop, and ticks restart at 0, so a step-1 connection
        // does not ping until the first ten-second round ends.
        cancelJob()
        var reconnectNeeded = isReconnecting
        bannerTicks = 0
        bannerJob = GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            // The loop ends by itself once the fragment is detached or the repository stops
            // reporting connected; isVisible is read from this background dispatcher.
            while (isActive && isAdded && MangoRepository.getInstance().connected) {
                // 首页不可见时只等待 1 秒，不做 ping
                if (!isVisible) {
                    delay(1000)
                    continue
                }
                val startTime = System.currentTimeMillis()
                // 未在等待且满足计数条件时才 ping
                if (!viewModelDelegate.pendingFlag.get() && (connectStep <= 0 || bannerTicks >= 10)) {
                    pingServer()
                }
                // Read once per round; the same value decides the re-arm after 60 ticks.
                val failureExceeded = AdsRepository.instance.failureCount > 1
                // 失败次数超过 1 时刷新广告
                if (failureExceeded) {
                    // Ads are re-requested once for reconnectNeeded and afterwards once per
                    // re-arm, which happens at most every six rounds, about a minute.
                    if (refreshing.compareAndSet(true, false) || reconnectNeeded) {
                        reconnectNeeded = false
                        animationRunning.set(true)
                        AdsRepository.instance.rewardedHolder.postValue(null)
                        AdsRepository.instance.toastNativeOrBannerAds()
                    }
                }
                // 每轮至少间隔 10 秒
                val costMs = System.currentTimeMillis() - startTime
                // A round that took 10 s or longer gives a delay of zero or less, which returns at
                // once.
                delay(10000 - costMs)
                bannerTicks += 10
                if (bannerTicks >= 60) {
                    bannerTicks = 0
                    // 计数满 60 后重置，并在失败次数仍超限时恢复刷新标记
                    if (failureExceeded) {
                        refreshing.compareAndSet(false, true)
                    }
                }
            }
        }
    }

    /**
     * 断开 VPN 时的二次确认弹窗。
     * 两个按钮回调都通过 connectDirect 挂上广告关闭监听。
     */
    fun confirmStop() {
        // Main.immediate runs inline when already on the main thread. No dialog appears when not
        // connected, while busy, or when one is already showing, so fast repeated taps open only
        // one.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            if (!MangoRepository.getInstance().connected) return@launch
            if (isBusy.get()) return@launch
            if (childFragmentManager.findFragmentByTag("ExitDoubleConfirmDialog") != null) return@launch
            // Holds the ad returned by connectDirect, shared by both buttons so each dismissal
            // listener can remove itself from that ad.
            var listener: Ad? = null
            // 1. 广告关闭后只移除监听
            val btn1Listener = object : ConfirmDialogFragment.ButtonListener {
                override fun onClick() {
                    val adListener = object : Ad.AdListenerAdapter() {
                        override fun onDismiss() {
                            super.onDismiss()
                            listener?.removeListener(this)
                            listener = null
                        }
                    }
                    // The first button shows an ad through connectDirect and keeps the connection.
                    listener = viewModelDelegate.connectDirect(adListener)
                }
            }
            // 2. 广告关闭后断开 VPN
            val btn2Listener = object : ConfirmDialogFragment.ButtonListener {
                override fun onClick() {
                    val stopListener = object : Ad.AdListenerAdapter() {
                        override fun onDismiss() {
                            super.onDismiss()
                            // The stop waits for the ad's dismissal: usageFlag is set, VpnManager
                            // disconnects, and then the container is cleared.
                            viewModelDelegate.usageFlag.value = true
                            VpnManager.disconnect(AppApplication.appContext()!!)
                            // 清空该容器中的视图
                            (this@HomeFragment.findCachedView(ViewIds.contentContainer) as? FrameLayout)?.removeAllViews()
                            listener?.removeListener(this)
                            listener = null
                        }
                    }
                    listener = viewModelDelegate.connectDirect(stopListener)
                    AnalysisRepository.instance.logEventName("home_stop")
                }
            }
            val dialog = ConfirmDialogFragment.create(btn1Listener, btn2Listener, 1)
            dialog.show(childFragmentManager, "ExitDoubleConfirmDialog")
        }
    }

    /**
     * 加载视频广告。
     * 已有场景广告时先查询服务器列表再决定后续流程；
     * 否则执行 showSpeedVpnAnimation，非会员且仍无场景广告时预加载广告。
     */
    fun loadVideoAd() {
        // A second call returns at once while pendingAdFlag is set; the videoAdEntry layout stays
        // unclickable and pendingFlag set during the flow.
        if (!pendingAdFlag.compareAndSet(false, true)) return

        // 处理期间禁用点击
        val updateGroup = findCachedView(ViewIds.videoAdEntry) as? ConstraintLayout
        updateGroup?.isClickable = false
        viewModelDelegate.pendingFlag.set(true)

        val sceneAd = AdsRepository.instance
        val hasSceneAd = sceneAd.hasLoadedSceneAd()

        if (hasSceneAd) {
            // Runs on GlobalScope's default dispatcher. Example: cached "jp" with twelve premium
            // "jp" servers shows the first ten; with premium servers only in other countries,
            // BoostConnectFragment asks, and answer 1 shows up to ten "us" premium servers.
            GlobalScope.launch {
                val isPremium = MemoryDataProvider.cachedCityServers?.isPremium ?: false
                // 会员直接走普通服务器流程
                if (isPremium) {
                    onNormalServersUpdated()
                    return@launch
                }
                val abbr = MemoryDataProvider.cachedCityServers?.abbreviation ?: "us"
                val serverList = VpnManager.apiGetServers()
                val premiumServers = serverList?.premiumServers
                if (!premiumServers.isNullOrEmpty()) {
                    val serversInCity = premiumServers.filter { it.abbreviation == abbr }
                    if (serversInCity.isNotEmpty()) {
                        showServerList(serversInCity.take(10))
                    } else {
                        // 当前国家没有会员服务器：弹出 BoostConnectFragment，通过 channel 取回结果
                        val intChannel = Channel<Int>(1)
                        // Capacity 1 lets the dialog send its answer without waiting; receive
                        // suspends this IO coroutine until it arrives, and the channel is closed
                        // after one answer.
                        val fallbackFragment = BoostConnectFragment.newInstance(intChannel)
                        fallbackFragment.show(childFragmentManager, BoostConnectFragment.getTag())
                        GlobalScope.launch(Dispatchers.IO) {
                            val navigationCode = intChannel.receive()
                            intChannel.close()
                            if (navigationCode == 1) {
                                // 改用美国的会员服务器
                                val usServers = premiumServers.filter { it.abbreviation == "us" }
                                showServerList(usServers.take(10))
                            } else if (navigationCode == 2) {
                                onNormalServersUpdated()
                            } else {
                                // 其他结果：恢复点击并清除等待标记
                                GlobalScope.launch(Dispatchers.Main.immediate) {
                                    (findCachedView(ViewIds.videoAdEntry) as? ConstraintLayout)?.isClickable = true
                                    viewModelDelegate.pendingFlag.set(false)
                                    pendingAdFlag.set(false)
                                }
                            }
                        }
                    }
                } else {
                    onNormalServersUpdated()
                }
            }
        } else {
            // Without a scene ad the boost animation plays, and premium ads are preloaded unless
            // the city is premium or a scene ad has loaded meanwhile; connectAttempts, the shared
            // isUserClick flag, is set true first.
            showSpeedVpnAnimation()
            val isPremium = MemoryDataProvider.cachedCityServers?.isPremium ?: false
            if (!isPremium && !sceneAd.hasLoadedSceneAd()) {
                connectAttempts.set(true)
                sceneAd.preloadPremiumAds()
            }
        }
        // Logs 1 when a scene ad was found at the start and 0 otherwise, before the background
        // work has finished.
        AnalysisRepository.instance.logStatus(if (hasSceneAd) 1 else 0)
    }

    override fun clearViewCache() {
        // Called from onDestroyView so the next view hierarchy is looked up afresh.
        cachedViews?.clear()
    }

    /** 带缓存的 findViewById。 */
    fun findCachedView(i: Int): View? {
        if (cachedViews == null) {
            cachedViews = java.util.HashMap()
        }
        var view = cachedViews!![i]
        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById<View>(i)
            cachedViews!![i] = view
        }
        return view
    }

    /** findCachedView with the view's type. */
    @JvmName("findCachedViewAs")
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(i: Int): T? {
        // The JvmName keeps this overload apart from findCachedView(Int), since both erase to the
        // same JVM signature. The cast is unchecked, so a wrong T fails where the result is used,
        // not here.
        return findCachedView(i) as T?
    }

    /**
     * Returns the activity-scoped view model; the property getter has another JVM name so this
     * function can exist.
     */
    fun getViewModel(): HomeViewModel {
        return viewModelDelegate
    }

    override fun onDestroyView() {
        // The view cache is cleared after super so no view of the destroyed hierarchy stays
        // reachable through findCachedView.
        super.onDestroyView()
        clearViewCache()
    }

}
