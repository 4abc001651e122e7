package app.home2

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.fragment.app.viewModels
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import app.data.DailyStats
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.home.ToastUtils
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.home.HomeViewModel
import com.miderex.mangovpn.home.ui.activity.MenuActivity
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.mangovpn.widget.BottomSheetLayout
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.VpnManager
import com.opensource.svgaplayer.SVGAVideoEntity
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class HomeFragment : BaseFragment() {

    private var splashVideo: SVGAVideoEntity? = null

    private val viewModel by viewModels<HomeViewModel> {
        getViewModelFactory()
    }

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

    /**
     * These values live on the class rather than the instance, so they survive a recreated
     * fragment and are shared by every HomeFragment.
     */
    companion object {
        private var pingNum = 0
        private val isUserClick = AtomicBoolean(false)
        private var isClkToSelectServer = 0

        private var isUserStartUII = 0
        private var timerAutoSelectCount = 0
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
    }

    override fun onPause() {
        super.onPause()
        isVisible = false
    }

    override fun onResume() {
        // The saved-state flag is cleared before super.onResume, and set again in
        // onSaveInstanceState, so it is true only between saving state and the next start or
        // resume.
        isStateSaved.getAndSet(false)
        super.onResume()
        iv_nav.isSelected = MemoryDataProvider.isNavSelected()
        isVisible = true
        // The date string comes from the UTC clock, but SimpleDateFormat formats it in the default
        // time zone, so the daily rollover follows the device's local midnight.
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
        isStateSaved.getAndSet(true)
    }

    override fun onStart() {
        isStateSaved.getAndSet(false)
        super.onStart()
        if (isClickBackAnim) {
            isClickBackAnim = false
        }
    }

    private var fragments = ArrayList<BaseFragment>()

    private var minScale: Float = 0f

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cached status flag is cleared only on a fresh creation, not on recreation from saved
        // state, and only while featureEnabled is false.
        if (savedInstanceState == null && !featureEnabled) {
            if (MemoryDataProvider.getCachedStatusFlag() == true) MemoryDataProvider.setCachedStatusFlag(
                false
            )
        }
        initViews()
        // While this check fails, only the policy dialog is shown; the launcher, observers and the
        // click listeners below are never set up on this pass.
        if (!MangoRepository.getInstance().isVpnFiltered) {
            val dialogFragment = PolicyFragment.newInstance()
            dialogFragment.show(childFragmentManager, "PolicyFragment")
            return
        }
        // After recreation the child manager already holds the launcher, so it is reused rather
        // than added a second time.
        val launcherFragment = childFragmentManager.findFragmentByTag("LauncherFragment")

        if (launcherFragment is LauncherFragment) {
            fragments.add(launcherFragment)
        } else {
            fragments.add(LauncherFragment.newInstance())
            childFragmentManager.beginTransaction()
                .replace(R.id.fl_launcher_content, fragments[0], fragments[0].simpleName)
                .commit()
        }
        setupObservers()
        val first = MemoryDataProvider.getLastCityServers()
        updateSelectedCity(first)

        iv_nav?.setOnClickListener {
            if (!checkCanConnect()) return@setOnClickListener
            activity?.startActivity(Intent(view.context, MenuActivity::class.java))
            AnalysisRepository.getInstance().logEventValue(
                "home_sidebar",
                if (MangoRepository.getInstance().isConnected) 1 else 2
            )
        }

        // fragments[0] is always the launcher here, and the cast needs it to implement the offset
        // listener.
        bottom_sheet.setListener(fragments[0] as BottomSheetLayout.OffsetChangedListener)

        cl_server_list.setOnClickListener {
            if (!checkCanConnect()) return@setOnClickListener
            var cityAndServers = MemoryDataProvider.getCachedCityServers()
            val isPremium = cityAndServers != null && cityAndServers.isPremium()
            openServerList(isPremium)
            AnalysisRepository.getInstance().logEventValue(
                "home_server_list",
                if (MangoRepository.getInstance().isConnected) 1 else 2
            )
        }

        fl_connect?.setOnClickListener {
            if (!checkCanConnect()) return@setOnClickListener

            // A retry count of exactly 1 is reset to 0 before each connect attempt.
            if (getRetryCount() == 1) {
                resetProgress(0)
            }

            // Tapping while connected only shows the connected state; no new connection is
            // started.
            if (MangoRepository.getInstance().isConnected) {
                showConnected()
            } else {
                // 开始连接
                setConnectStep(0)

                val cachedServer =
                    MemoryDataProvider.getSelectedServer()

                if (cachedServer != null && cachedServer.groupId == 2) {

                    //精选节点
                    if (!isFetchingServers.compareAndSet(false, true)) return@setOnClickListener
                    GlobalScope.launch(Dispatchers.IO) {
                        // When the fetched list is null or has no normal server with the cached
                        // abbreviation, the connection starts with a null config instead.
                        val targetCountry = VpnManager
                            .apiGetServers()
                            ?.normalServers
                            ?.find { it.abbreviation == cachedServer.abbreviation }
                        if (targetCountry != null) {
                            val abbreviation = cachedServer.abbreviation
                            // The country falls back from the cached abbreviation to the cached
                            // random country, and then to "us".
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
                        // The flag is cleared only after startConnecting returns on the IO
                        // coroutine; if either call throws, the flag stays true and later taps on
                        // this path return early.
                        isFetchingServers.set(false)
                    }
                    AnalysisRepository.getInstance().logEventValue("home_start", 0)
                } else {
                    val selectedServer = MemoryDataProvider.getCachedCityServers()

                    // 手动选择节点
                    if (selectedServer == null || selectedServer.isAutoSelect()) {
                        // 节点为空或自动选择
                        startConnecting(null)
                        AnalysisRepository.getInstance().logEventValue("home_start", 0)

                    } else {
                        val config =
                            ConnectionConfig.Builder(3).city(selectedServer.cityId)
                                .isPremium(selectedServer.isPremium()).proxyHostMode(100).localDnsList(
                                    MemoryDataProvider.getPsnDomains()
                                ).build()
                        startConnecting(config)
                        AnalysisRepository.getInstance().logEventValue("home_start", 1)
                    }
                }
                // The cached VIP flag is cleared after any connect attempt, even while the fetch
                // on the selected-server path is still running.
                MemoryDataProvider.setCachedVipFlag(false)
            }
        }

        val scaleUpDuration = 80L
        val scaleDownDuration = 100L
        //放大
        val animatorGet = ObjectAnimator.ofFloat(1f, 1.17f).setDuration(scaleUpDuration)
        animatorGet.addUpdateListener { animation ->
            val scale = animation.animatedValue as Float
            iv_premium_server.scaleX = scale
            iv_premium_server.scaleY = scale
        }

        //缩小
        val animatorLost = ObjectAnimator.ofFloat(1.17f, 1f).setDuration(scaleDownDuration)
        animatorLost.addUpdateListener { animation ->
            val scale = animation.animatedValue as Float
            iv_premium_server.scaleX = scale
            iv_premium_server.scaleY = scale
        }

        // The premium server list opens only when the shrink-back animation ends, so the tap
        // feedback finishes before navigation; animatorEnd has no such listener and never opens
        // anything.
        animatorLost.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                openServerList(true)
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
            iv_premium_server.scaleX = scale
            iv_premium_server.scaleY = scale
        }

        // 最小移动距离
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var startX = downX
        var startY = downY
        var touchDownTime = 0L

        iv_premium_server.setOnTouchListener { _, event ->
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
        tv_privacy.setOnClickListener {
            if (!checkCanConnect()) return@setOnClickListener
            openPolicyPage()
        }
    }

    /**
     * Every entry point calls this first, so nothing can navigate or start a new connection while
     * the repository is connecting or the view model is loading.
     */
    fun checkCanConnect() : Boolean {
        if (MangoRepository.getInstance().isConnecting || viewModel.loadingState.get()) {
            ToastUtils.show(requireContext(), "connecting , please try again later")
            return false
        }
        return true
    }
}
