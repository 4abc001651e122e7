/*
 * Hosts the home fragment and turns outside events into VPN server switches. Intents reaching
 * onNewIntent, results from the VPN permission prompt (request 3) and from the server list
 * (request 2), and the rewarded dialog each launch a job on the view model's scope. That job calls
 * setNotUseProxyApps and then VpnManager.changeServer. rewardJob holds the latest such job, and
 * every path cancels it before starting another. The permission flow is started by
 * MangoRepository's disconnecting LiveData, and its outcome is offered to the repository's status
 * flow.
 */
package com.miderex.mangovpn.home.ui.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.datasource.db.AppDatabase
import com.miderex.mangovpn.home.HomeViewModel
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.VpnManager
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import app.data.MemoryDataProvider
import data.ServerDataProvider
import dialog.ServerPickerDialog
import app.servers.ui.UnlockServerDialog
import app.home2.ConnectionFailDialogFragment
import app.home2.HomeFragment
import ids.ViewIds
import loading.LoadingDialog
import app.net.NetworkRepository
import app.home.MangoRepository
import com.free.vpn.mango.proxy.unblock.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList

class HomeActivity : BaseActivity() {

    /**
     * The factory is the base class's viewModelFactory. The model is built on the first read of
     * homeViewModel and, being activity-scoped, is kept across configuration changes.
     */
    private val viewModelLazy = viewModels<HomeViewModel> { viewModelFactory }
    private val homeViewModel: HomeViewModel
        get() = viewModelLazy.value

    /**
     * Holds exactly one fragment, added in onCreate. Every fragments[0] access below assumes
     * onCreate has already run.
     */
    private val fragments = ArrayList<BaseFragment>()

    /**
     * A single slot shared by all server-switch paths. Cancelling it before relaunching makes an
     * older switch stop at its next suspension point, such as the IO hop in setNotUseProxyApps, so
     * back-to-back events don't both reach changeServer.
     */
    private var rewardJob: Job? = null

    // **************************** Lifecycle **************************

    override fun onCreate(savedInstanceState: Bundle?) {
        val timeOnCreate = System.currentTimeMillis()

        super.onCreate(savedInstanceState)
        transparentStatusBar(true)
        setContentView(R.layout.activity_home)

        // 显示首页 fragment
        val fragmentTag = HomeFragment::class.java.simpleName

        // After recreation the fragment manager restores the fragment under its tag. Adding a new
        // one here would stack a second copy in fl_content. The lookup only succeeds if
        // simpleName2 matches fragmentTag.
        var homeFragment = supportFragmentManager.findFragmentByTag(fragmentTag)
        if (homeFragment is HomeFragment) {
            // 重建时 fragment 相同，不重新 add fragment
            fragments.add(homeFragment)
        } else {
            homeFragment = HomeFragment.createHomeFragment()
            fragments.add(homeFragment)
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_content, fragments[0], fragments[0].simpleName2)
                .commit()
        }

        // 收到断开事件时，重置状态并请求 VPN 权限
        MangoRepository.getInstance().getDisconnectingState().observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    // Writing false first consumes the event. LiveData re-delivers its latest
                    // value to a fresh observer, so without this reset a recreated activity would
                    // start the permission flow again.
                    MangoRepository.getInstance().getDisconnectingState().value = false
                    startVpnPermissionFlow()
                }
            }
        })

        // Runs on Main, so the lazily created view model is first touched on the main thread
        // before it is registered as the status listener.
        GlobalScope.launch(Dispatchers.Main) {
            VpnManager.registerVpnStatusListener(homeViewModel)
        }

        fetchDeepLinks(intent)

        AnalysisRepository.getInstance().logEventName("home")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Home came back from one of the app's own screens (AppApplication's activity tracker), where
     * the server or settings may have changed: the home fragment refreshes.
     */
    fun markHomeReady() {
        (fragments.getOrNull(0) as? HomeFragment)?.setNeedsRefresh(true)
    }

    /**
     * If the home fragment's handleBackPress returns true, Back sends the task to the background
     * instead of finishing, and other keys get default handling. If it returns false, or the
     * fragment isn't a HomeFragment, every key is consumed and nothing else happens.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if ((fragments[0] as? HomeFragment)?.handleBackPress() == true) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return try {
                    // moveTaskToBack(true) keeps the activity alive behind other apps. If it
                    // throws, default handling, which for Back finishes the activity, is used
                    // instead.
                    moveTaskToBack(true)
                    true
                } catch (e: Exception) {
                    super.onKeyDown(keyCode, event)
                }
            } else {
                return super.onKeyDown(keyCode, event)
            }
        }
        return true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        fetchDeepLinks(intent)

        // The source code for analytics defaults to 2. It becomes 4 if the launch state is 1,
        // otherwise 3 if the connect state is 2. For example, launch state 0 with connect state 2
        // logs source 3. The launch state is then set to 4 before the dialog flow starts.
        if (intent?.getBooleanExtra("rewardedReady", false) == true) {
            val contentType = intent.getIntExtra("contentType", -1)
            var source = 2
            if (HomeFragment.getLaunchState() == 1) {
                source = 4
            } else if (HomeFragment.getConnectState() == 2) {
                source = 3
            }
            AnalysisRepository.getInstance().logRewardedReady(contentType, source)
            HomeFragment.setLaunchState(4)
            showRewarded(contentType)
        }

        if (intent?.getBooleanExtra("rewardedShown", false) == true) {
            GlobalScope.launch(Dispatchers.Main.immediate) {
                // Waits 200 ms before switching, as showHomeRewarded does after a reward, and then
                // runs the same premium switch.
                delay(200)

                rewardJob?.cancel()

                rewardJob = homeViewModel.viewModelScope.launch(Dispatchers.Main.immediate) {
                    val city = ServerDataProvider.getUserSelectPremiumServer()

                    val data = Intent()
                    data.putExtra("city", city)
                    // The fragment gets request code 10086 with the chosen premium city, which may
                    // be null, so it can update its display before the switch.
                    fragments[0]?.onActivityResult(10086, Activity.RESULT_OK, data)

                    (fragments[0] as? HomeFragment)?.setCityChanged(true)

                    // With no premium city, builder mode 1 is used without a city id. Otherwise
                    // mode 3 carries the city id. Both are forced premium.
                    if (city == null) {
                        setNotUseProxyApps()
                        VpnManager.changeServer(AppApplication.context!!, ConnectionConfig.Builder(1)
                            .proxyHostMode(100)
                            .localDnsList(MemoryDataProvider.getLocalDnsList())
                            .isPremium(true)
                            .build())

                        AdsRepository.getInstance().setUseTime(1)
                    } else {
                        setNotUseProxyApps()
                        VpnManager.changeServer(AppApplication.context!!, ConnectionConfig.Builder(3)
                            .city(city.cityId)
                            .proxyHostMode(100)
                            .localDnsList(MemoryDataProvider.getLocalDnsList())
                            .isPremium(true)
                            .build())

                        AdsRepository.getInstance().setUseTime(1)
                    }
                }
            }
        }

        // The click is logged only when reward ads are enabled. If connected, the action button
        // found by ViewIds.actionButton is clicked programmatically. If that view is absent,
        // nothing happens.
        if (intent?.getIntExtra("source", 0) == 2021) {

            if (AdsRepository.getInstance().isRewardAdEnabled) {
                AnalysisRepository.getInstance().logEventName("notification_ready_click")
            }

            if (MangoRepository.getInstance().isConnected) {
                (fragments[0] as? HomeFragment)?.dismissBottomSheet()
                findViewById<TextView>(ViewIds.actionButton)?.callOnClick()
            }
        }

        if (intent?.getBooleanExtra("screen", false) == true) {
            rewardJob?.cancel()

            rewardJob = homeViewModel.viewModelScope.launch(Dispatchers.Main.immediate) {
                // Uses the city already stored in memory. With none stored, the job ends without
                // refreshing or switching. The premium flag comes from the city itself, unlike the
                // reward paths.
                val city = MemoryDataProvider.getCity() ?: return@launch

                (fragments[0] as? HomeFragment)?.setNeedsRefresh(true)
                (fragments[0] as? HomeFragment)?.setCityChanged(city.isPremium)

                setNotUseProxyApps()
                VpnManager.changeServer(this@HomeActivity, ConnectionConfig.Builder(3)
                    .city(city.cityId)
                    .proxyHostMode(100)
                    .localDnsList(MemoryDataProvider.getLocalDnsList())
                    .isPremium(city.isPremium)
                    .build())

                AdsRepository.getInstance().setUseTime(1)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 3: VPN 权限请求；2: 服务器选择结果
        if (resultCode == Activity.RESULT_OK) {
            // Request 3 is the VPN permission prompt opened by startVpnPermissionFlow. Its result
            // completes that flow through the status flow.
            if (requestCode == 3) {
                MangoRepository.getInstance().getStatusFlow()?.offer(true)
            } else if (requestCode == 2) {
                hideLoading()
                rewardJob?.cancel()

                rewardJob = homeViewModel.viewModelScope.launch(Dispatchers.Main.immediate) {
                    // An OK result without a city extra changes nothing.
                    val city = data?.getParcelableExtra<CityAndServersVo2>("city") ?: return@launch

                    // The offline check comes before forwarding, so the fragment never sees a
                    // selection made without network, and no switch is attempted.
                    if (!NetworkRepository.isNetworkAvailable()) {
                        ConnectionFailDialogFragment.create(
                            getString(R.string.dialog_connection_fail_content2)
                        ).show(supportFragmentManager, ConnectionFailDialogFragment.tag)
                        return@launch
                    }

                    fragments[0].onActivityResult(requestCode, resultCode, data)

                    // A manually chosen city switches with mode 3 and its city id. Auto-select
                    // uses mode 4 with the stored country, falling back to "us" when none is
                    // stored.
                    if (!city.isAutoSelect) {
                        (fragments[0] as? HomeFragment)?.setCityChanged(city.isPremium)
                        setNotUseProxyApps()
                        VpnManager.changeServer(this@HomeActivity, ConnectionConfig.Builder(3)
                            .city(city.cityId)
                            .proxyHostMode(100)
                            .localDnsList(MemoryDataProvider.getLocalDnsList())
                            .isPremium(city.isPremium)
                            .build())
                    } else {
                        (fragments[0] as? HomeFragment)?.setCityChanged(city.isPremium)
                        setNotUseProxyApps()
                        VpnManager.changeServer(this@HomeActivity, ConnectionConfig.Builder(4)
                            .proxyHostMode(100)
                            .localDnsList(MemoryDataProvider.getLocalDnsList())
                            .country(MemoryDataProvider.getCountry() ?: "us")
                            .isPremium(city.isPremium)
                            .build())
                    }

                    AdsRepository.getInstance().setUseTime(1)
                }
            }
        } else if (requestCode == 3) {
            MangoRepository.getInstance().getStatusFlow()?.offer(false)
            MangoRepository.getInstance().getConnectedState().value = true
        }
    }

    fun fetchDeepLinks(intent: Intent?) {
        if (intent == null) return

        // The listeners are registered with the activity, so they run on the main thread and are
        // dropped when the activity stops. Both lookup failures and thrown exceptions are ignored.
        GlobalScope.launch(MemoryDataProvider.backgroundContext) {
            try {
                FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                    .addOnSuccessListener(this@HomeActivity) { pendingData ->
                        var link: Uri? = null
                        if (pendingData != null) {
                            link = pendingData.link
                        }

                        // Example: a link with s=abc and no utm_campaign stores channel "abc" with
                        // campaign "share_content" and posts an attribution bundle of type 6.
                        var campaign = "share_content"
                        link?.getQueryParameter("utm_campaign")?.let {
                            campaign = it
                        }

                        link?.getQueryParameter("s")?.let { channel ->
                            // 仅首次记录渠道来源
                            if (channel.isNotEmpty() && AppApplication.deepLinkState.compareAndSet(0, 1)) {
                                if (MemoryDataProvider.getChannel().isNullOrEmpty()) {
                                    MemoryDataProvider.setChannel(channel)
                                    MemoryDataProvider.setCampaign(campaign)
                                    val bundle = Bundle()
                                    bundle.putString("channel", channel)
                                    bundle.putInt("type", 6)
                                    AppApplication.attributionEvent.value = bundle
                                }
                            }
                        }
                    }
                    .addOnFailureListener(this@HomeActivity) { }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * VpnService.prepare returns null when permission is already granted and an Intent for the
     * system prompt otherwise. Its answer returns in onActivityResult with request 3. The bottom
     * sheet is dismissed on every outcome.
     */
    private fun startVpnPermissionFlow() {
        var vpn: Intent? = null
        var crash = false
        // 获取 VPN 权限请求，失败时重试一次
        try {
            vpn = VpnService.prepare(applicationContext)
        } catch (e1: Exception) {
            try {
                vpn = VpnService.prepare(applicationContext)
            } catch (e2: Exception) {
                crash = true
            }
        }

        (fragments[0] as? HomeFragment)?.dismissBottomSheet()

        if (crash) {
            ConnectionFailDialogFragment.create(
                getString(R.string.dialog_connection_fail_sdk_prepare_crash)
            ).show(supportFragmentManager, ConnectionFailDialogFragment.tag)

            // Both failures offer false, but only this prepare-crash path also sets the connected
            // state to true.
            MangoRepository.getInstance().getStatusFlow()?.offer(false)
            MangoRepository.getInstance().getConnectedState().value = true
        } else {
            if (vpn == null) {
                // 已有权限
                MangoRepository.getInstance().getStatusFlow()?.offer(true)
            } else try {
                startActivityForResult(vpn, 3)
            } catch (e: ActivityNotFoundException) {
                ConnectionFailDialogFragment.create(
                    getString(R.string.dialog_connection_fail_rom_not_support)
                ).show(supportFragmentManager, ConnectionFailDialogFragment.tag)

                MangoRepository.getInstance().getStatusFlow()?.offer(false)
            }
        }
    }

    /**
     * Every changeServer call in this class is preceded by this, so the bypass list and
     * smooth-casting flag reach the VPN before the server changes. Package names from the app
     * table are merged into the repository's bypass list, which is mutated in place. If the table
     * returns null, the list is still sent unchanged. Smooth casting defaults to false when unset.
     */
    suspend fun setNotUseProxyApps() {
        withContext(Dispatchers.IO) {
            val packages = AppDatabase.getInstance(this@HomeActivity).appInfoDao().getAll()
                ?.mapNotNull { it.packageName }

            val bypassPackages = MangoRepository.getInstance().getBypassPackages()
            packages?.forEach {
                if (!bypassPackages.contains(it)) {
                    bypassPackages.add(it)
                }
            }
            bypassPackages.addAll(packages ?: emptyList())

            VpnManager.changeVpnProxySetting(bypassPackages, false)
            VpnManager.changeVpnSmoothCasting(MemoryDataProvider.getSmoothCasting() ?: false)
        }
    }

    fun hideLoading() {
        val loadingDialog = supportFragmentManager.findFragmentByTag(LoadingDialog.tag) as? LoadingDialog
        loadingDialog?.close()
        // postValue lets this be called from any thread. The loading flag flips on the next
        // main-loop pass, not immediately.
        homeViewModel.getLoadingVisible().postValue(false)
    }

    fun sendHomeEvent() {
        // setValue must run on the main thread, unlike hideLoading's postValue.
        homeViewModel.getHomeEvent().value = true
    }

    // **************************** 服务器选择页 **************************

    fun showRewarded(contentType: Int? = null) {
        // rewardEnabled gates overlapping requests. It is cleared below and restored either when
        // reward ads turn out to be disabled or after the dialog reports back. If the unlock
        // dialog's updateTurnOnText returns true, the request ends without clearing the gate.
        if (!rewardEnabled) return

        if (UnlockServerDialog.getInstance()?.updateTurnOnText() == true) {
            return
        }

        rewardEnabled = false
        GlobalScope.launch(Dispatchers.Main) {
            // 每 5 秒检查一次，直到可以展示激励弹框
            while (true) {
                // Polls every 5 seconds until the VIP server view is hidden and the VPN isn't
                // filtered. The loop runs on GlobalScope, so it continues after this activity is
                // destroyed.
                if (!homeViewModel.getVIPServerVisiable().get() && !MangoRepository.getInstance().isVpnFiltered) {
                    if (AdsRepository.getInstance().isRewardAdEnabled) {
                        showHomeRewarded(contentType)
                    } else {
                        rewardEnabled = true
                    }
                    return@launch
                }

                delay(5000)
            }
        }
    }

    /**
     * True when no rewarded dialog is pending. Shared by showRewarded and showHomeRewarded.
     */
    var rewardEnabled = true

    fun showHomeRewarded(contentType: Int? = null) {
        // Capacity 1 lets the dialog send its result without suspending, even before receive
        // starts. The receive below suspends until the dialog sends, and rewardEnabled returns to
        // true only after a result arrives.
        val resultChannel = Channel<Boolean>(1)
        val dialog = ServerPickerDialog.newInstance(resultChannel)
        dialog.show(supportFragmentManager, ServerPickerDialog.tag)

        // 接收弹框结果
        GlobalScope.launch(Dispatchers.Main.immediate) {
            val rewarded = resultChannel.receive()
            resultChannel.close()

            // Only a true result logs the reward and switches to the user's premium server,
            // mirroring the rewardedShown intent path.
            if (rewarded) {
                delay(200)

                if (contentType != null) {
                    AnalysisRepository.getInstance().logRewardedEarned(contentType)
                }

                rewardJob?.cancel()

                rewardJob = homeViewModel.viewModelScope.launch(Dispatchers.Main.immediate) {
                    val city = ServerDataProvider.getUserSelectPremiumServer()

                    val data = Intent()
                    data.putExtra("city", city)
                    fragments[0].onActivityResult(10086, Activity.RESULT_OK, data)

                    (fragments[0] as? HomeFragment)?.setCityChanged(true)

                    if (city == null) {
                        setNotUseProxyApps()
                        VpnManager.changeServer(AppApplication.context!!, ConnectionConfig.Builder(1)
                            .proxyHostMode(100)
                            .localDnsList(MemoryDataProvider.getLocalDnsList())
                            .isPremium(true)
                            .build())

                        AdsRepository.getInstance().setUseTime(1)
                    } else {
                        setNotUseProxyApps()
                        VpnManager.changeServer(AppApplication.context!!, ConnectionConfig.Builder(3)
                            .city(city.cityId)
                            .proxyHostMode(100)
                            .localDnsList(MemoryDataProvider.getLocalDnsList())
                            .isPremium(true)
                            .build())

                        AdsRepository.getInstance().setUseTime(1)
                    }
                }
            }

            // Runs for both results, after the switch job has been launched but without waiting
            // for it. It then clears the dialog's static instance and its channel.
            rewardEnabled = true
            ServerPickerDialog.instance?.setResultChannel(null)
            ServerPickerDialog.instance = null
        }
    }
}
