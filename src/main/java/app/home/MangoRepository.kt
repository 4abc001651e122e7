/*
 * Holds process-wide VPN and app-list state in a lazily created singleton. Atomic flags set by
 * setVpnState back the connected and connecting reads, and LiveData fields carry the connection
 * and permission-request signals to observers. Each read of launchableAppPackages scans the
 * installed launcher apps and keeps those matching fixed keywords. isVpnFiltered checks the device
 * model and brand against two lists read from FirebaseRepository.
 */
package app.home

import android.content.Intent
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.home.model.AppInfo
import app.data.MemoryDataProvider
import app.firebase.FirebaseRepository
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MangoRepository {

    /**
     * The JvmName renames the generated getter, which would otherwise clash on the JVM with the
     * explicit getConnectedState() below; disconnectingState and statusFlow are renamed for the
     * same reason.
     */
    @get:JvmName("connectedStateValue")
    val connectedState: MutableLiveData<Boolean> = MutableLiveData()
    val connectingState: MutableLiveData<Boolean> = MutableLiveData()
    @get:JvmName("disconnectingStateValue")
    val disconnectingState: MutableLiveData<Boolean> = MutableLiveData()

    private val stateLiveData = MutableLiveData<Boolean>()
    private val stateCache = ConcurrentHashMap<String, Boolean>(3)
    private val activeFlag = AtomicBoolean(true)
    private val pendingFlag = AtomicBoolean(false)
    private val busyFlag = AtomicBoolean(false)

    private val vpnConnected = AtomicBoolean(false)
    private val vpnConnecting = AtomicBoolean(false)
    private val vpnDisconnecting = AtomicBoolean(false)
    
    val connecting: Boolean
        get() = vpnConnecting.get()
        
    val connected: Boolean
        get() = vpnConnected.get()

    /** Callers' names for [connected], as a property and as a call. */
    val isConnected: Boolean
        get() = connected
    /**
     * Renamed because the isConnected property's getter already compiles to isConnected().
     */
    @JvmName("isConnectedNow")
    fun isConnected(): Boolean = connected
        
    @get:JvmName("statusFlowValue")
    var statusFlow: Channel<Boolean>? = null

    // The names the callers use for the members above.
    fun getConnectedState(): MutableLiveData<Boolean> = connectedState
    fun getDisconnectingState(): MutableLiveData<Boolean> = disconnectingState
    fun getStatusFlow(): Channel<Boolean>? = statusFlow
    val isConnecting: Boolean get() = connecting
    fun getBypassPackages(): ArrayList<String> = launchableAppPackages

    // viewmodel.AppViewModel's names: a VPN permission request raises the flag HomeActivity
    // observes (getDisconnectingState) to start the permission flow, whose answer goes to the
    // channel stored here.
    private val movingSd: MutableLiveData<Boolean> = MutableLiveData()
    fun getMovingSd(): MutableLiveData<Boolean> = movingSd
    fun getVpnPermission(): MutableLiveData<Boolean> = disconnectingState
    fun setPermissionChannel(channel: Channel<Boolean>) {
        statusFlow = channel
    }

    /**
     * Maps 1 to connected, 2 to connecting and 0 to idle, and clears the other flags in each case;
     * any other value leaves all three flags unchanged.
     */
    fun setVpnState(state: Int) {
        when (state) {
            1 -> {
                vpnConnected.set(true)
                vpnConnecting.set(false)
                vpnDisconnecting.set(false)
            }
            2 -> {
                vpnConnected.set(false)
                vpnConnecting.set(true)
                vpnDisconnecting.set(false)
            }
            0 -> {
                vpnConnected.set(false)
                vpnConnecting.set(false)
                vpnDisconnecting.set(false)
            }
        }
    }

    /**
     * Recomputed on every read with a full package-manager query. Returns an empty list when the
     * package manager is unavailable or the query yields null.
     */
    val launchableAppPackages: ArrayList<String>
        get() {
            val appsList = arrayListOf<String>()

            val pm = AppApplication.getPackageManager()
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            pm ?: return appsList

            // Drops this app's own launcher entries by comparing package names.
            val resolveInfoList = pm.queryIntentActivities(intent, 0)
                ?.filterIndexed { _, resolveInfo ->
                    val packageName = AppApplication.getAppContext()?.packageName
                    packageName != resolveInfo.activityInfo.packageName
                } ?: return appsList

            val appInfoList = ArrayList<AppInfo>(resolveInfoList.size)
            resolveInfoList.forEach {
                // Uses the activity's icon when it is set and falls back to the application icon
                // when the activity icon id is 0.
                appInfoList.add(
                    AppInfo(
                        it.activityInfo.packageName.hashCode(),
                        if (it.activityInfo.icon == 0) it.activityInfo.applicationInfo.icon else it.activityInfo.icon,
                        it.activityInfo.applicationInfo.loadLabel(pm).toString(),
                        it.activityInfo.packageName,
                        false,
                        0
                    )
                )
            }

            // map is used only for its side effect, and its result is discarded. A package is kept
            // when its label or package name contains "vpn" or "torr", or its package name
            // contains "download", all ignoring case, and it is not in
            // AppsRepository.disabledPackages(). For example, a label "Fast Torrent" matches on
            // "torr". A package with several launcher activities is added once per activity.
            appInfoList.map {
                when {
                    it.name?.contains("vpn", true) == true || it.name?.contains(
                        "torr",
                        true
                    ) == true || it.packageName?.contains("vpn", true) == true || it.packageName?.contains(
                        "torr",
                        true
                    ) == true || it.packageName?.contains(
                        "download",
                        true
                    ) == true -> {
                        if (!AppsRepository.disabledPackages().contains(it.packageName)) {
                            it.packageName?.let { it1 -> appsList.add(it1) }
                        }
                    }
                }
            }

            return appsList
        }
        
    @get:JvmName("vpnFilteredValue")
    val isVpnFiltered: Boolean get() = isVpnFiltered()

    /**
     * Returns true unless some entry matches. Each Int in banOperators is checked as a decimal
     * prefix of the device model, so 12 matches model "1234" but not "3124". Each banLocations
     * string is checked as a case-insensitive substring of the brand.
     */
    fun isVpnFiltered(): Boolean {
        val mobileModel = MemoryDataProvider.DEVICE_MODEL
        val mobileBrand = MemoryDataProvider.DEVICE_BRAND
        KeywordPair(mobileModel, mobileBrand)
        
        val firebaseRepository: FirebaseRepository = FirebaseRepository.getInstance()
        val bannedModel: List<Int> = firebaseRepository.banOperators
        val bannedBrand: List<String> = firebaseRepository.banLocations
        
        // both lists are always checked; filtered only when neither matches
        return !(bannedModel.any { mobileModel.startsWith(it.toString()) } or
                bannedBrand.any { mobileBrand.lowercase(Locale.ENGLISH)
                    .contains(it.lowercase(Locale.ENGLISH))
                })
    }
        
    class KeywordPair(
        private val deviceModel: String,
        private val deviceBrand: String
    ) {
    }
        
    companion object {

        private val TAG = MangoRepository.javaClass.simpleName

        private var instance: MangoRepository? = null
        
        /**
         * Double-checked creation: the unlocked read skips the lock once the instance is set, and
         * the second check inside the lock stops two threads from each creating one.
         */
        fun getInstance(): MangoRepository = instance ?: synchronized(MangoRepository::class.java) {
            instance ?: MangoRepository().also {
                instance = it
            }
        }
    }

    private val executor =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

}

/**
 * Gives callers a call form of the connecting flag alongside the isConnecting property.
 */
fun MangoRepository.isConnecting(): Boolean = connecting
