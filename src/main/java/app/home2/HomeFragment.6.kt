package app.home2

import app.ads.Ad
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.base.BaseFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.home.HomeViewModel
import com.miderex.mangovpn.home.model.UpgradeInfo
import com.miderex.mangovpn.home.ui.activity.UsageActivity
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.mangovpn.slider.model.InvitationInfo
import com.opensource.svgaplayer.SVGAVideoEntity
import app.data.AppPreferences
import app.data.MemoryDataProvider
import app.home.HomeSingleToast
import app.home.MangoRepository
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ads.pangle.PangleBannerAd
import util.DataConverter
import util.SdcardHelper
import kotlinx.coroutines.Job

class HomeFragment : BaseFragment() {

    companion object {
        val proxyActive = AtomicBoolean(false)

        var serverIndex: Int = 0
        var retryCount: Int = 0
        var connectStep: Int = 0
        var sessionStep: Int = 0
        var startupDone: Boolean = false

        fun newInstance(): HomeFragment = HomeFragment()
    }

    private val viewModelLazy: Lazy<HomeViewModel> = lazy {
        ViewModelProvider(this).get(HomeViewModel::class.java)
    }
    private lateinit var animationRunning: AtomicBoolean
    private lateinit var failureShown: AtomicBoolean

    private var startVideoEntity: SVGAVideoEntity? = null
    private var connectionTag: String? = null
    private var pendingConnect = false
    private var job: Job? = null
    private var serverPremium = false

    fun subscribeToModel() {
        viewModel.statusFlag.observe(viewLifecycleOwner) { status ->
            HomeSingleToast.show(requireContext(), "connecting, try again later") }

        viewModel.connectionClosedState.observe(viewLifecycleOwner) { data ->
            val stopReason = data.stopReason
            when (stopReason) {
                // These stop reasons leave the screen unchanged
                2, 5, 3, 31, 32, 33, 11, 10, 12 -> {
                }
                else -> {
                    viewModel.publishVpnData(
                        HomeViewModel.VpnData(
                            null, null, null, null, null, null, null, null, null,
                            context?.getString(R.string.home_tap_to_connect)
                        )
                    )
                    // Stop reason 4 resets the whole screen to the idle state here. Any other
                    // reason not listed above goes through applyVpnData.
                    val reasonNet = stopReason == 4
                    if (reasonNet) {
                        MangoRepository.getInstance().setVpnState(0)
                        onDisconnected()
                        setCachedTag("unconnected")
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

        var adsShown = false

        viewModel.actionState.observe(viewLifecycleOwner) { action ->
            when (action) {
                "com.miderex.vpnsdk.ACTION_VPN_SUCCESS" -> {
                }

                "com.miderex.vpnsdk.ACTION_VPN_CONNECTING" -> {
                    // The premium flag is cleared at the start of each connect attempt.
                    if (serverPremium) {
                        serverPremium = false
                    }
                    MangoRepository.getInstance().setVpnState(2)
                    viewModel.pendingFlag.set(true)
                    pendingConnect = true

                    this.homeStatusGroup?.isClickable = false
                    // In step 1 the label shows boosting with no progress animation and no cached
                    // tag change.
                    if (connectStep == 1) {
                        this.tvStart?.text = getString(R.string.boosting)
                        setSelectedTag("speedvpn")
                    } else {
                        this.tvStart?.animate()?.withStartAction {
                            if (this.pbScanMask == null || this.pbScanMask?.isVisible == false) {
                                this.pbScanMask?.isVisible = true
                                var progress = 0

                                GlobalScope.launch {
                                    // The loop ends only when pendingConnect is cleared by fail,
                                    // stop or a network stop. While the fragment is hidden it
                                    // polls every 100 ms without moving the progress.
                                    while (pendingConnect) {
                                        if (!isFragmentVisible()) {
                                            delay(100)
                                            continue
                                        }
                                        this@HomeFragment.pbScanMask?.setProgress(progress)
                                        // Progress stays on 0 for 100 ms and then ticks every 20
                                        // ms. It moves in steps of 2 up to 20 (10 ticks) and in
                                        // steps of 5 up to 100 (16 ticks). It holds at 100 for 300
                                        // ms and then restarts from 0.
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

                        setCachedTag("connecting")
                    }
                }

                "com.miderex.vpnsdk.ACTION_VPN_FAIL" -> {
                    MangoRepository.getInstance().setVpnState(0)
                    pendingConnect = false
                    this.homeStatusGroup?.isClickable = true
                    animationRunning.set(false)
                    viewModel.pendingFlag.set(false)
                    if (connectStep == 1) {
                        val params = this.lottieStart?.layoutParams
                        if (null != params) {
                            val w = context?.resources?.getDimension(R.dimen.home_start_view_width)?.toInt() ?: 0
                            // The start view is resized only when the dimension is valid and
                            // differs, to avoid a needless layout pass.
                            if (w > 0 && params.width != w) {
                                params.width = w
                                params.height = requireContext().resources.getDimension(R.dimen.home_start_view_height).toInt()
                                this.lottieStart?.layoutParams = params
                                this.lottieStart?.translationY = 0f
                            }
                        }
                    }
                    setCachedTag("unconnected")
                    if (this.pbScanMask?.isVisible == true) this.pbScanMask?.isVisible = false
                    this.tvStart?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.theme_light_green
                        )
                    )
                    this.tvStart?.animate()?.translationY(0.toFloat())?.setDuration(400)?.start()
                    this.tvStart?.text = getString(R.string.start_view_button_start)
                    // The retry count is recorded for the step that failed before the step is
                    // reset to 0.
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
                    setCachedTag("unconnected")
                    this.tvStart?.text = getString(R.string.start_view_button_start)
                    onDisconnected()
                }

                "com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS" -> {
                    proxyActive.set(true)
                    val para = retryCount
                    AnalysisRepository.instance.logStatus(para)

                    if (connectStep == 1) {
                        MemoryDataProvider.setCachedStatusFlag(true)
                    } else {
                        // This marks that ads were shown for this connect, so the later success
                        // broadcast skips repeating the success flow.
                        adsShown = true
                    }
                }
            }
        }

        viewModel.serverState.observe(viewLifecycleOwner) {
            if (it != null) {
                // The value is reset to null so a later re-observation does not replay the same
                // server and repeat the connect-success flow.
                viewModel.serverState.value = null
                val repository = AdsRepository.instance
                repository.wakeupDefault()
                GlobalScope.launch {
                    val memory = MemoryDataProvider
                    // The daily counter only grows while it is below retryLimit, so it never
                    // passes that limit through this path.
                    if (memory.getDailyCounter() < memory.retryLimit) {
                        withContext(memory.executorDispatcher) {
                            MemoryDataProvider.increaseDailyCounter()
                        }
                    }
                    // When visible, success goes through adsEnabled so an interstitial can show
                    // first. When hidden, success is finished directly on the main thread.
                    if (isFragmentVisible()) {
                        viewModel.adsEnabled.postValue(true)
                    } else {
                        GlobalScope.launch(Dispatchers.Main) {
                            onConnectSuccess()
                            viewModel.connectEvents.offer(false)
                        }
                    }
                }
                adRefreshPending.set(true)
                // Both scales are zeroed before the end scale is set, so the connected layout
                // starts from a known state.
                setEndScale(0f)
                setStartScale(0f)
                setEndScale(getScaleFor(true))
                MangoRepository.getInstance().setVpnState(1)
                AdsRepository.instance.refreshAds()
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
                setSelectedCity(city)
            }
        }

        viewModel.upgradeInfo.observe(viewLifecycleOwner, Observer<UpgradeInfo> { info ->
            val prefs = AppPreferences.upgradeInfo
            // An upgrade is skipped only when it is not forced and the stored version is at least
            // the offered one. If the stored version is newer, the prompt never shows. If it is
            // the same, the prompt waits until 259200000 ms (72 h) have passed since the stored
            // timestamp, measured in UTC milliseconds.
            if (prefs.first >= info.versionCode && !info.forced()) {
                if (prefs.first != info.versionCode) return@Observer
                // three days
                if (prefs.second + 259200000 > Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time) return@Observer
            }
            // Without force, the dialog shows at most once, because compareAndSet clears
            // firstLaunch on first use. A forced upgrade shows every time it is observed.
            if (firstLaunch.compareAndSet(true, false) || info.forced()) {
                UpgradeFragment.newInstance(info)
                    .show(childFragmentManager, "UpgradeFragment")
            }
        })

        viewModel.trafficData.observe(viewLifecycleOwner) { v ->
            if (!pendingConnect && !viewModel.pendingFlag.get()) {
                // All traffic views are hidden first and shown again only for rates that are
                // present. A null rate leaves its row hidden.
                iv_traffic_download.visibility = View.INVISIBLE
                tv_connect_traffic_download.visibility = View.INVISIBLE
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

        viewModel.networkStatus.observe(viewLifecycleOwner) {
            // A null value leaves the error label as it is.
            if (true == it) {
                this.tvError?.visibility = View.INVISIBLE
            } else if (false == it) {
                this.tvError?.visibility = View.VISIBLE
            }
        }

        viewModel.adsEnabled.observe(viewLifecycleOwner) { enabled ->
            if (true == enabled) {
                // The flag is cleared first so a re-observation does not show the interstitial
                // again.
                viewModel.adsEnabled.value = false
                val shouldShow = AdsRepository.instance.tryShowInterstitial(AdsRepository.interstitialSlot, false)
                // If no interstitial is shown, success completes at once. Otherwise completion is
                // left to the interstitial event.
                if (!shouldShow) {
                    onConnectSuccess()
                } else {
                    viewModel.showInterstitialEvent.value = shouldShow
                }
                AdsRepository.instance.setAdScene(4)
            }
        }

        viewModel.invitationEvent.observe(viewLifecycleOwner) { info ->
            val remainingDays =
                Math.ceil((info.leftOverAdsFreeDays ?: 0L).toDouble() / (60 * 24 * 60)).toInt()

            if (remainingDays > 1) {
                tv_home_activity_desc.text = getString(
                    R.string.invitation_awarded_leftover_ads_free_days,
                    remainingDays.toString()
                )
            } else if (remainingDays == 1) {
                tv_home_activity_desc.text = getString(
                    R.string.invitation_awarded_leftover_ads_free_day,
                    remainingDays.toString()
                )
            }
        }

        viewModel.inviteeEvent.observe(viewLifecycleOwner) { info ->
            when {
                // Nothing happens when there are no invitees or no ad-free days left.
                info == null || info.invitees <= 0 -> return@observe
                info.noAdsLeftOverDays <= 0 -> return@observe
                else -> {
                    val prefs = AppPreferences
                    // The reward dialog shows while the stored count is 5 or less, which is at
                    // most six times. Each invitee counts as 7 days.
                    if (prefs.rewardShownCount <= 5) {
                        RewardResultDialog.newInstance(info.invitees * 7).show(
                           childFragmentManager,
                           RewardResultDialog.TAG
                        )
                        prefs.incrementCount()
                    }
                    // The invitation data is reset after handling so the same reward is not
                    // handled again.
                    viewModel.inviteRepository?.invitationLiveData?.postValue(InvitationInfo(0, "", 0))
                }
            }
        }

        viewModel.usageReportEvent.observe(viewLifecycleOwner) { report ->
            if (report == null) return@observe
            UsageActivity.start(requireContext(), report)
            // The report is cleared after starting the activity so it opens only once.
            viewModel.usageReportEvent.value = null
        }

        viewModel.toastEvent.observe(viewLifecycleOwner) {
            if (it != false && it != null) {
                var shownAd: Ad? = null

                val listener = object : Ad.AdListenerAdapter() {
                    override fun onDismiss() {
                        super.onDismiss()
                        // The listener detaches itself and clears the reference, so a second
                        // dismiss does nothing with the old ad.
                        shownAd?.removeListener(this)
                        shownAd = null
                        viewModel.pendingFlag.set(false)
                        onConnectSuccess()
                    }
                }
                shownAd = viewModel.connectOnce(listener)
                // When no ad is shown, onDismiss is called directly so the pending flag is cleared
                // and success runs just as after a dismissed ad.
                if (null == shownAd) listener.onDismiss()
            }
        }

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
            // While a refresh is pending, a banner with no view is destroyed and the next one is
            // requested. The pending flag stays set, so the following banner is still taken for
            // this refresh.
            if (adRefreshPending.get() && ad.adView() == null) {
                // 如果此时广告不可用释放刚刚创建的Ad对象
                ad.destroy()
                AdsRepository.instance.bannerAdLiveData.value = null
                AdsRepository.instance.loadNextBanner()
            }
            else if (adRefreshPending.compareAndSet(true, false)) {
                when(MemoryDataProvider.bannerMode) {
                    3 -> {
                        // In mode 3, when a ready Pangle banner already sits in queue 66, the new
                        // type-66 banner is not shown. For other types, the views are cleared and
                        // that ready Pangle banner is destroyed.
                        if (ad.type == 66) {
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

                // Types 16 and 66 use the non-connected offset. All other types use the connected
                // one.
                fl_ads?.y = when (ad.type) {
                    16, 66 -> getScaleFor(false)
                    else -> getScaleFor(true)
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

                fl_ads.findViewById<ImageView>(R.id.iv_ad_close)?.visibility = View.GONE
            }
        }

        viewModel.showAdsFlag.observe(viewLifecycleOwner) { value ->
            if (value) setConnectedState(true)
        }

        viewModel.rewardedReady.observe(viewLifecycleOwner) {
            if (it) openCityPicker()
        }

        // 注册 connectedState 的观察
        MangoRepository.getInstance().connectedState.observe(viewLifecycleOwner) { value ->
            if (!value) return@observe
            val pkg = SdcardHelper.getInstallerPackage(context)
            // When the installer package is known and is not this app, the installer dialog
            // replaces the permission dialog.
            if (pkg?.isNotEmpty() == true && pkg != context?.packageName) {
                SdcardHelper.showInstallerDialog(activity, pkg, childFragmentManager)
                MangoRepository.getInstance().connectedState.postValue(false)
                viewModel.pendingFlag.set(false)
                return@observe
            }

            val dialog = CommonDialogFragment.newInstance(
                "546:256",
                R.drawable.bg_vpn_permission_dialog,
                getString(R.string.dialog_permission_vpn_title),
                getString(R.string.dialog_permission_vpn_content),
                null,
                PermissionDismissListener(this)
            )
            dialog.show(childFragmentManager, CommonDialogFragment.TAG)
            // Posting false makes the true value a one-time trigger, so re-observation does not
            // show the dialog again.
            MangoRepository.getInstance().connectedState.postValue(false)
            viewModel.pendingFlag.set(false)
        }

        // 监听 connectingState 状态，为 true 时显示警告弹窗
        MangoRepository.getInstance().connectingState.observe(viewLifecycleOwner) { value ->
            if (!value) return@observe
            // No warning is shown while busy is set.
            if (busy.get()) return@observe
            val dialog = CommonDialogFragment.newMessageInstance(
                "546:256",
                R.drawable.bg_installing_never,
                getString(R.string.dialog_connection_fail_dont_install_on_sdcard),
                getString(R.string.dialog_connection_fail_install_on_sdcard, getString(R.string.real_app_name))
            )
            dialog.show(childFragmentManager, CommonDialogFragment.TAG)
        }

        AppApplication.inForeground.observe(viewLifecycleOwner) {
            if (it == "com.miderex.vpnsdk.ACTION_VPN_SUCCESS") {
                // The value is cleared so a re-observation does not run the success flow twice.
                AppApplication.inForeground.value = null

                // The flag is consumed here, so only one success broadcast is skipped per SHOW_ADS
                // event.
                if (adsShown) {
                    adsShown = false
                } else {
                    setSelectedCity(MemoryDataProvider.cachedCityServers)
                    MangoRepository.getInstance().setVpnState(1)
                    AdsRepository.instance.refreshAds()
                    onConnectSuccess()
                }
            }
        }
    }
}
