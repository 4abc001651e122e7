/*
 * Hosts the home screen's VPN state as LiveData fed by the SDK's VpnStatusListener callbacks,
 * merged invitation and usage streams, and the ad gating used before a connect. SDK action strings
 * become a VpnData that carries only a localized description, while periodic traffic updates
 * publish full VpnData only while MangoRepository reports a connection. Three MediatorLiveData
 * objects pair up values and, once the pair is complete, emit one event and reset their inputs.
 * The pendingActivation flag decides whether connectOnce shows the connect interstitial.
 */
package com.miderex.mangovpn.home

import android.app.Application
import androidx.annotation.Keep
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import app.ads.Ad
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import app.data.MemoryDataProvider
import app.home.AppsRepository
import app.home.MangoRepository
import app.home.UpgradeRepository
import app.net.NetworkRepository
import app.promo.RedeemRewardedRepository
import app.promo.ShareRepository
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.home.model.AppInfo
import com.miderex.mangovpn.home.model.UpgradeInfo
import com.miderex.mangovpn.location.model.UsageReport
import com.miderex.mangovpn.slider.model.InvitationInfo
import com.miderex.sdk.exposed.VpnStatusListener
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import notifications.RewardNotifier
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

class HomeViewModel(
    application: Application,
    private val dataRepository: AppsRepository,
    private val upgrade: UpgradeRepository,
    private val ads: AdsRepository,
    private val networkRepository: NetworkRepository,
    rewardedRepository: RedeemRewardedRepository,
    private val shareRepository: ShareRepository
) : AndroidViewModel(application), VpnStatusListener {


    val loadingState = MutableLiveData<Boolean>()

    // The names HomeActivity uses: the loading dialog's visibility is loadingState.
    private val vipServerVisible = AtomicBoolean(false)
    private val homeEvent = MutableLiveData<Boolean>()
    /**
     * The same AtomicBoolean instance is handed out on every call, so every caller reads and
     * writes one shared flag.
     */
    fun getVIPServerVisiable(): AtomicBoolean = vipServerVisible
    fun getLoadingVisible(): MutableLiveData<Boolean> = loadingState
    fun getHomeEvent(): MutableLiveData<Boolean> = homeEvent

    /**
     * Both channels are created in the second init block, which runs after the first one because
     * init blocks run in declaration order.
     */
    private val toggleChannel : Channel<Boolean>
    private val resetChannel : Channel<Boolean>

    /**
     * Set to true at the end of the first init block, so the first connectOnce call shows an
     * interstitial.
     */
    private var pendingActivation = false
    val pendingFlag = AtomicBoolean(false)

    val vpnDataState: MutableLiveData<VpnData>
    val adsEnabled = MutableLiveData<Boolean>(false)

    val rewardedPending = MutableLiveData<Boolean>(false)
    val rewardedReady = MutableLiveData<Boolean>(false)

    val statusFlag = MutableLiveData<Boolean>()

    val toastEvent = MediatorLiveData<Boolean>()

    /**
     * Paired with usageReportState: a report is emitted through usageReportEvent only once this
     * flag is true.
     */
    var usageFlag = MutableLiveData<Boolean>(false)
        private set
    var usageReportState = MutableLiveData<UsageReport>()
        private set
    val usageReportEvent = MediatorLiveData<UsageReport>()


    val serverState = MutableLiveData<Server>()
    val actionState = MutableLiveData<String>()
    val connectionClosedState = MutableLiveData<VpnData>()

    val installedApps: LiveData<List<AppInfo>>
    val networkStatus: LiveData<Boolean>
    val upgradeInfo: LiveData<UpgradeInfo>
    val invitationEvent = MediatorLiveData<InvitationInfo>()

    val showAdsFlag = MutableLiveData<Boolean>()
    val inviteRepository = shareRepository
    val inviteeEvent = MediatorLiveData<InvitationInfo>()


    override fun onActionChanged(action: String) {
        // Filters on the nine known SDK actions; any other action returns before anything is
        // published.
        when (action) {
            "com.miderex.vpnsdk.ACTION_CHECK_CONNECTIONS",
            "com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING",
            "com.miderex.vpnsdk.ACTION_VPN_SUCCESS",
            "com.miderex.vpnsdk.ACTION_VPN_CONNECTING",
            "com.miderex.vpnsdk.ACTION_FETCH_SERVERS",
            "com.miderex.vpnsdk.ACTION_VPN_FAIL",
            "com.miderex.vpnsdk.ACTION_VPN_STOP",
            "com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE",
            "com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS" -> {
            }
            else -> return
        }

        val context = getApplication<AppApplication>()
        // ACTION_VPN_FAIL and ACTION_VPN_STOP have no branch here and fall through to the
        // tap-to-connect text. For example, ACTION_VPN_STOP produces a VpnData whose only non-null
        // field is that text.
        val description = when (action) {
            "com.miderex.vpnsdk.ACTION_CHECK_CONNECTIONS" -> context?.getString(R.string.home_check_connections)
            "com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING" -> context?.getString(R.string.home_disconnecting)
            "com.miderex.vpnsdk.ACTION_VPN_SUCCESS",
            "com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS" -> context?.getString(R.string.home_connected)
            "com.miderex.vpnsdk.ACTION_VPN_CONNECTING" -> context?.getString(R.string.home_connecting)
            "com.miderex.vpnsdk.ACTION_FETCH_SERVERS" -> context?.getString(R.string.home_fetch_servers)
            "com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE" -> context?.getString(R.string.home_establish_service)
            else -> {
                context?.getString(R.string.home_tap_to_connect)
            }
        }

        val vpnData = VpnData(
            null, null, null, null, null, null, null, null, null,
            description
        )

        // publishVpnData uses setValue, so this callback has to arrive on the main thread, unlike
        // the postValue calls elsewhere in this class.
        this.publishVpnData(vpnData)
        actionState.postValue(action)
        ActionHolder(action)
    }

    override fun onConnectionClosed(
        txRate: Long?,
        rxRate: Long?,
        txTotal: Long?,
        rxTotal: Long?,
        host: String?,
        cityId: Int?,
        abbreviation: String?,
        serverId: Int?,
        isPremium: Boolean?,
        stopReason: Int,
        duration: Long
    ) {
        // The totals txTotal and rxTotal are stored in the txRate and rxRate fields, and the rate
        // arguments are not used.
        val vpnData = VpnData(
            txRate = txTotal,
            rxRate = rxTotal,
            host = host,
            cityId = cityId,
            abbreviation = abbreviation,
            serverId = serverId,
            isPremium = isPremium,
            stopReason = stopReason,
            duration = duration,
            description = ""
        )
        connectionClosedState.postValue(vpnData)
    }

    override fun onServerSelected(server: Server) {
        // Stores the server in the process-wide MemoryDataProvider before posting it, so readers
        // outside this ViewModel see the same selection.
        MemoryDataProvider.setSelectedServer(server)
        serverState.postValue(server)
    }

    override fun onVpnStatusUpdate(
        txRate: Long?,
        rxRate: Long?,
        host: String?,
        cityId: Int?,
        abbreviation: String?,
        serverId: Int?,
        isPremium: Boolean?,
        duration: Long
    ) {
        // Traffic updates are dropped unless MangoRepository reports a connection, so stale ticks
        // after a disconnect do not overwrite the status text.
        if (MangoRepository.getInstance().isConnected) {
            val vpnData = VpnData(
                txRate = txRate,
                rxRate = rxRate,
                host = host,
                cityId = cityId,
                abbreviation = abbreviation,
                serverId = serverId,
                isPremium = isPremium,
                stopReason = 0,
                duration = duration,
                description = ""
            )
            this.publishVpnData(vpnData)
        }
    }

    init {
        dataRepository.observeApps()
        installedApps = dataRepository.observeFilteredApps()
        networkStatus = networkRepository.getConnectedLive()
        upgradeInfo = upgrade.upgradeLive
        MutableLiveData<InvitationInfo>()

        vpnDataState = MutableLiveData<VpnData>()

        AnalysisRepository.getInstance()


        // The sources are attached inside a coroutine on the main dispatcher because addSource has
        // to run on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            invitationEvent.addSource(shareRepository.getInvitationLiveData(), object :
                Observer<InvitationInfo> {
                override fun onChanged(invitationInfo: InvitationInfo) {
                    invitationEvent.value = invitationInfo
                }
            })
            inviteeEvent.addSource(shareRepository.getInvitationUpdates(), object :
                Observer<InvitationInfo> {
                override fun onChanged(invitationInfo: InvitationInfo) {
                    // A new invitee is only posted to the UI while the app is in the foreground.
                    // Otherwise it is shown as a system notification with the invitees value.
                    if (AppApplication.isInForeground()) {
                        inviteeEvent.postValue(invitationInfo)
                    } else {
                        RewardNotifier.showNewInviteeNotification(application, invitationInfo.invitees)
                    }

                }
            })

            // This observer and the next one together wait until a report and a true usageFlag are
            // both present, in either order. For example, if a report arrives while the flag is
            // false, it is held; when the flag later turns true, the second observer emits the
            // stored report. Both inputs are then reset.
            usageReportEvent.addSource(usageReportState, object : Observer<UsageReport> {
                override fun onChanged(t: UsageReport?) {
                    if (usageReportState.value == null) {
                        return
                    }
                    if (usageFlag.value != false && usageFlag.value != null) {
                        usageReportEvent.postValue(t)
                        // The resets use postValue, so they land asynchronously. Until they run,
                        // .value still holds the old report and flag.
                        usageReportState.postValue(null)
                        usageFlag.postValue(false)
                    }
                }
            })

            usageReportEvent.addSource(usageFlag, object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    if (usageReportState.value == null) {
                        return
                    }
                    if (usageFlag.value != false && usageFlag.value != null) {
                        usageReportEvent.postValue(usageReportState.value)
                        usageReportState.postValue(null)
                        usageFlag.postValue(false)
                    }

                }
            })

            // A true rewardedPending fires the toast at once, whatever the value of rewardedReady,
            // and then clears both flags.
            toastEvent.addSource(rewardedPending, object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    if (rewardedPending.value == null) {
                        return
                    }
                    if (rewardedPending.value != false) {
                        toastEvent.postValue(true)
                        rewardedPending.postValue(false)
                        rewardedReady.postValue(false)
                    }
                }
            })
            toastEvent.addSource(rewardedReady, object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    if (rewardedPending.value == null) {
                        return
                    }
                    // When triggered by rewardedReady, the toast needs both flags to be true.
                    if (rewardedPending.value != false && rewardedReady.value != null && rewardedReady.value != false) {
                        toastEvent.postValue(true)
                        rewardedPending.postValue(false)
                        rewardedReady.postValue(false)
                    }
                }
            })
        }


        // Arms the interstitial for the first connectOnce call.
        pendingActivation = true
    }

    fun setPendingActivation(value: Boolean) {
        pendingActivation = value
    }

    fun isPendingActivation() : Boolean {
        return pendingActivation
    }

    // The first call after pendingActivation was cleared shows no ad
    fun connectOnce(listener: Ad.AdListenerAdapter) : Ad? {
        // Reads the flag, then re-arms it, so each call leaves pendingActivation true. After
        // setPendingActivation(false), the sequence is: no ad, then an ad on the next call.
        val currentPendingActivation = pendingActivation

        pendingActivation = true
        return if (currentPendingActivation) {
            ads.showConnectInterstitialAd(listener)
        } else null
    }

    fun connectDirect(listener: Ad.AdListenerAdapter): Ad {
        // Always returns the disconnect interstitial, with no pendingActivation check.
        return ads.showDisconnectInterstitialAd(listener)
    }

    fun updateUsingCount(packageName: String) {
        // Runs on the IO dispatcher inside viewModelScope, so the increment is cancelled if the
        // ViewModel is cleared before it runs.
        viewModelScope.launch(Dispatchers.IO) {
            dataRepository.incrementUsedTime(packageName)
        }
    }


    fun getToggleChannel() : Channel<Boolean> = with(toggleChannel) {
        // Removes a buffered value, if there is one, from the one-slot channel so the caller
        // starts with an empty buffer. If the channel is empty, poll returns null and nothing
        // changes.
        poll()
        toggleChannel
    }

    init {
        toggleChannel = Channel(1)
        resetChannel = Channel(1)
    }

    fun publishVpnData(vpnData: VpnData) {
        // Uses setValue, so it must be called on the main thread. Observers see the new value
        // synchronously.
        vpnDataState.value = vpnData
    }

    @Keep
    data class Quadruple<out A, out B, out C, out D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    ) : Serializable {
        /**
         * Renders as a parenthesised, comma-separated tuple, for example "(1, a, true, null)".
         */
        override fun toString(): String = "($first, $second, $third, $fourth)"
    }

    @Keep
    data class VpnData(
        val txRate: Long?,
        val rxRate: Long?,
        val host: String?,
        val cityId: Int?,
        val abbreviation: String?,
        val serverId: Int?,
        val isPremium: Boolean?,
        val stopReason: Int?,
        val duration: Long?,
        val description: String?
    ) : Serializable


    class ActionHolder (val action: String)


}
