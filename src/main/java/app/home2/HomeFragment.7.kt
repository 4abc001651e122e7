package app.home2

import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import app.ads.Ad
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.net.ApiUrls
import app.rating.BoostConnectFragment
import app.resource.ViewIds
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.home.HomeViewModel
import com.miderex.mangovpn.location.model.CityList
import com.miderex.mangovpn.location.model.UsageReport
import com.miderex.sdk.exposed.VpnManager
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive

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

    private var viewCache23: java.util.HashMap<Int, View>? = null
    private var bannerJob: Job? = null
    private var stateFlag = false
    // HomeViewModel 懒加载委托
    private val viewModelDelegate by viewModels<HomeViewModel>()

    private var fragments: ArrayList<BaseFragment> = arrayListOf()
    private var cancelled = AtomicBoolean(false)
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
        // When disconnected the report is cleared to null rather than keeping the last value.
        if (!connected) {
            viewModelDelegate.usageReportState.value = null
            return
        }
        val abbreviation = vpnData?.abbreviation
        // A missing abbreviation falls back to the "us" flag image.
        val flagUrl = ApiUrls.instance.secondaryUrl + (vpnData?.abbreviation ?: "us") + ".png"
        // 按国家缩写查出对应的数值，与旗帜地址组成一对
        val cityId = CityList.cityAndServersVoMap()[vpnData?.abbreviation ?: "us".lowercase(Locale.ENGLISH)]
        val flagData = Pair(flagUrl, cityId)
        val host = vpnData?.host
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
        // Cancels any previous polling job first so that only one loop updates bannerTicks.
        cancelBannerJob()
        var reconnectNeeded = isReconnecting
        bannerTicks = 0
        bannerJob = GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
            // The loop ends by itself once the fragment is detached or the VPN is no longer
            // connected, even though GlobalScope is never cancelled with the view.
            while (isActive && isAdded && MangoRepository.instance.isConnected()) {
                // 首页不可见时只等待 1 秒，不做 ping
                if (!isHomeVisible()) {
                    delay(1000)
                    continue
                }
                val startTime = System.currentTimeMillis()
                // 未在等待且满足计数条件时才 ping
                if (!viewModelDelegate.pendingFlag.get() && (connectStep <= 0 || bannerTicks >= 10)) {
                    pingServer()
                }
                val failureExceeded = AdsRepository.instance.failureCount > 1
                // 失败次数超过 1 时刷新广告
                if (failureExceeded) {
                    // compareAndSet consumes the refreshing flag, so the ad refresh runs at most
                    // once per cycle unless the reconnect request forces it; the request is also
                    // cleared after its first use.
                    if (refreshing.compareAndSet(true, false) || reconnectNeeded) {
                        reconnectNeeded = false
                        animationRunning.set(true)
                        AdsRepository.instance.rewardedHolder.postValue(null)
                        AdsRepository.instance.toastNativeOrBannerAds()
                    }
                }
                // 每轮至少间隔 10 秒
                val costMs = System.currentTimeMillis() - startTime
                // Subtracting the elapsed time keeps each round about 10 s apart; if a round takes
                // longer than 10000 ms the argument is negative and delay returns at once.
                delay(10000 - costMs)
                // Counts in seconds, so it is incremented by 10 per round; 60 is reached after six
                // rounds, about a minute.
                bannerTicks += 10
                if (bannerTicks >= 60) {
                    bannerTicks = 0
                    // 计数满 60 后重置，并在失败次数仍超限时恢复刷新标记
                    if (failureExceeded) {
                        // Re-arms the refresh flag at most once per minute, and only if the
                        // failure count was still above 1 in this round.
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
        GlobalScope.launch(Dispatchers.Main.immediate) {
            // The checks run on the main thread: nothing is shown when not connected, when busy,
            // or when a dialog with the same tag is already showing, so the confirmation cannot
            // stack.
            if (!MangoRepository.instance.isConnected()) return@launch
            if (atomicBusy.get()) return@launch
            if (childFragmentManager.findFragmentByTag("ExitDoubleConfirmDialog") != null) return@launch
            // Shared by both buttons; holds the ad returned by connectDirect so the dismiss
            // callback can unregister itself.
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
                    listener = viewModelDelegate.connectDirect(adListener)
                }
            }
            // 2. 广告关闭后断开 VPN
            val btn2Listener = object : ConfirmDialogFragment.ButtonListener {
                override fun onClick() {
                    val stopListener = object : Ad.AdListenerAdapter() {
                        override fun onDismiss() {
                            super.onDismiss()
                            // The usage flag is set before disconnect is called.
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
            val dialog = ConfirmDialogFragment.newInstance(btn1Listener, btn2Listener, 1)
            dialog.show(childFragmentManager, "ExitDoubleConfirmDialog")
        }
    }

    /**
     * 加载视频广告。
     * 已有场景广告时先查询服务器列表再决定后续流程；
     * 否则执行 showSpeedVpnAnimation，非会员且仍无场景广告时预加载广告。
     */
    fun loadVideoAd() {
        // Only the first caller proceeds; the flag is reset only on the "other result" branch of
        // the dialog, so the remaining paths leave it set.
        if (!pendingAdFlag.compareAndSet(false, true)) return

        // 处理期间禁用点击
        val updateGroup = findCachedView(ViewIds.videoAdEntry) as? ConstraintLayout
        updateGroup?.isClickable = false
        viewModelDelegate.pendingFlag.set(true)

        val sceneAd = AdsRepository.instance
        val hasSceneAd = sceneAd.hasLoadedSceneAd()

        if (hasSceneAd) {
            GlobalScope.launch {
                val isPremium = MemoryDataProvider.cachedCityServers?.isPremium() ?: false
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
                        loadServersFromList(serversInCity.take(10))
                    } else {
                        // 当前国家没有会员服务器：弹出 BoostConnectFragment，通过 channel 取回结果
                        val intChannel = Channel<Int>(1)
                        val fallbackFragment = BoostConnectFragment.factory.newInstance(intChannel)
                        fallbackFragment.show(childFragmentManager, BoostConnectFragment.factory.getTag())
                        GlobalScope.launch(Dispatchers.IO) {
                            // Suspends until BoostConnectFragment sends a code; 1 switches to US
                            // premium servers, 2 falls back to normal servers.
                            val navigationCode = intChannel.receive()
                            // The channel is used once, so it is closed right after the single
                            // result is read.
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
            showSpeedVpnAnimation()
            val isPremium = MemoryDataProvider.cachedCityServers?.isPremium() ?: false
            // The scene ad state is checked again because showSpeedVpnAnimation may run in
            // between; preloading happens only for non-premium users.
            if (!isPremium && !sceneAd.hasLoadedSceneAd()) {
                connectAttempts = 1
                sceneAd.preloadPremiumAds()
            }
        }
        // Logs the scene ad state read before any loading started, not the result.
        AnalysisRepository.instance.logStatus(if (hasSceneAd) 1 else 0)
    }

    override fun clearViewCache() {
        viewCache23?.clear()
    }

    /** 带缓存的 findViewById。 */
    fun findCachedView(i: Int): View? {
        // The cache is created lazily and cleared on onDestroyView, so views from a destroyed view
        // hierarchy are not returned.
        if (viewCache23 == null) {
            viewCache23 = java.util.HashMap()
        }
        var view = viewCache23!![i]
        if (view == null) {
            // Returns null with no view; a null findViewById result is cached and looked up again
            // on the next call.
            val rootView = getView() ?: return null
            view = rootView.findViewById<View>(i)
            viewCache23!![i] = view
        }
        return view
    }

    fun getViewModel(): HomeViewModel {
        return viewModelDelegate
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        private var connectAttempts = 0
        private var adShownCount = 0

        var statusCode = 0
        var stepCode = 0
        var modeCode = 0
        var typeCode = 0
        var globalFlag = false
        val globalBusy = AtomicBoolean(false)

        fun createHomeFragment(): HomeFragment {
            return HomeFragment()
        }
    }
}
