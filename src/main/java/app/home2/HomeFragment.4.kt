package app.home2

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analysis.AdAnalytics
import app.base.BaseFragment
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.ids.ViewIds
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.datasource.db.AppDatabase
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.sdk.exposed.VpnManager
import com.miderex.sdk.exposed.model.Server
import com.opensource.svgaplayer.SVGAImageView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : BaseFragment() {

    private var viewCache: HashMap<*, *>? = null
    private var isPending = false
    private var hasSavedState = false
    private var selectedCity: CityAndServersVo2? = null
    private var isCityPicked = false
    private var isCityChanged = false
    private var autoRetry = false
    private var failureShown: AtomicBoolean? = null

    companion object {
        var sessionStep = 0
        val connecting = AtomicBoolean(false)
        var connectStep = 0
        var retryCount = 0
        var serverIndex = 0
        var isStartupDone = false

        fun newInstance(): HomeFragment = HomeFragment()
    }

    /**
     * The start view is reset to its resource width and height with no vertical offset; if it has
     * no layout params, its size and offset are left as they were.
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

    fun connectVpnIfNeeded() {
        val repo = MangoRepository.getInstance()
        // An existing or in-progress connection is left alone; the busy flag and the analytics
        // event are set only when a new connection is started.
        if (repo.isConnected() || repo.isConnecting()) return
        getViewModel().getBusyFlag().set(true)
        connectVpn()
        getSimpleName2()
        AdAnalytics.logEvent("permission_dialog_connect_vpn")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than OK are ignored, so a cancelled picker leaves the current city and
        // busy flag untouched.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                2 -> {
                    getViewModel().getBusyFlag().set(true)
                    isCityPicked = true
                    val city: CityAndServersVo2? =
                        data?.getParcelableExtra("city")
                    // The city is stored and prefetched only when the result carries one; the busy
                    // flag and picked flag are set even when it does not.
                    city?.let {
                        selectedCity = city
                        DataPrefetcher(it)
                    }
                }

                10086 -> {
                    dismissBottomSheet()
                    getViewModel().getBusyFlag().set(true)
                    val city: CityAndServersVo2? = data?.getParcelableExtra("city")
                    ServerLoader(city)
                    // The chosen city is passed to the server loader, the analytics logger and the
                    // memory cache, and then applied to the UI; a null city from a missing extra
                    // flows through all of them unchanged.
                    getSimpleName2()
                    ConnectLogger(city)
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
        // The fragment's own context is preferred; if it is detached the application context is
        // used, and if neither exists the call does nothing.
        val ctx = context ?: AppApplication.getAppContext() ?: return@withContext
        val db = AppDatabase.getDatabase(ctx).getAppInfoDao()
        // Package names already stored in the app database are merged into the launchable list
        // without duplicates; if the database returns null, the launchable list is sent as is.
        val proxyAppPackages = db.getAllAppInfo()?.mapNotNull { it.packageName }
        val selectedAppPackages =
            MangoRepository.getInstance().getLaunchableAppPackages()
        proxyAppPackages?.forEach {
            if (!selectedAppPackages.contains(it)) {
                selectedAppPackages.add(it)
            }
        }
        ProxyAppsLogger(selectedAppPackages)

        // The proxy setting is applied only after the merge, so every stored package is included
        // in the list handed to the VPN manager.
        VpnManager.changeVpnProxySetting(selectedAppPackages, false)
        // A missing log config counts as false, so smooth casting stays off unless the value is
        // set.
        val opt = MemoryDataProvider.getLogConfig() ?: false
        VpnManager.changeVpnSmoothCasting(opt)
    }

    // Set city changed
    fun setCityChanged(value: Boolean) { isCityChanged = value }

    // Show confirm dialog that plays a video ad
    fun showConfirmVideoAd(servers: List<Server>) {
        // When the view is not ready no dialog is shown, but the connect button and both busy
        // flags are still released on the main thread so the screen does not stay locked.
        if (!isViewReady()) {
            GlobalScope.launch(Dispatchers.Main) {
                view?.findViewById<ConstraintLayout>(ViewIds.connectLayout)?.isClickable = true
                getViewModelInstance(this@HomeFragment).getBusyFlag().set(false)
                getBusy(this@HomeFragment).set(false)
            }
            return
        }
        val dlg = BoostConfirmDialogFragment.create(
            positiveListener = object : BoostConfirmDialogFragment.OnButtonClickListener {
                override fun onClick() {
                    showServerList(this@HomeFragment, servers)
                }
            },
            cancelListener = object : BoostConfirmDialogFragment.OnButtonClickListener {
                override fun onClick() {
                    onNormalServersUpdated(this@HomeFragment)
                }
            },
            failedListener = object : BoostConfirmDialogFragment.OnButtonClickListener {
                // A failed dialog releases the same state as the not-ready path above, so the user
                // can tap connect again.
                override fun onClick() {
                    view?.findViewById<ConstraintLayout>(ViewIds.connectLayout)?.isClickable = true
                    getViewModelInstance(this@HomeFragment).getBusyFlag().set(false)
                    getBusy(this@HomeFragment).set(false)
                }
            })
        dlg.show(childFragmentManager, BoostConfirmDialogFragment.tag)
    }

    // Show speed vpn animation
    fun showSpeedVpnAnimation() {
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
                                    setSelectedTag(this@HomeFragment, "speedvpn")
                                }
                        }
                        ?.start()
                }
                ?.setDuration(5000)
                ?.withEndAction {
                    hideServerList(this@HomeFragment)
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
                                    onConnectFailed(this@HomeFragment)
                                    setCachedTag(this@HomeFragment, "connected")
                                }
                                ?.start()
                            view?.findViewById<ConstraintLayout>(ViewIds.connectLayout)?.isClickable = true
                            getViewModelInstance(this@HomeFragment).getBusyFlag().set(false)
                            getBusy(this@HomeFragment).set(false)
                            view?.findViewById<LinearLayout>(ViewIds.firstInfoLayout)?.visibility =
                                View.VISIBLE
                            view?.findViewById<LinearLayout>(ViewIds.secondInfoLayout)?.visibility =
                                View.VISIBLE
                            // The job reference is created before the collector so the collector
                            // can hold it, and is filled in only after collectBoost returns the
                            // job; code inside the collector that reads it before then sees null.
                            val jobRef = Ref.ObjectRef<kotlinx.coroutines.Job?>()
                            val connec = BoostCollector(jobRef)
                            jobRef.element = getViewModelInstance(this@HomeFragment).collectBoost(connec)
                        }?.start()
                }?.start()
        }
    }
}
