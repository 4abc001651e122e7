/*
 * Tracks whether the device is online and which kind of network it uses, and passes platform
 * network reports into LiveData that observers and registered listeners read. One of three
 * registrars, chosen by SDK level, writes raw reports into connectedState and networkState. The
 * init block makes these the sources of the public mediators. Connectivity and transport type are
 * published only after a report has stood for 3 s, while the network itself is passed on at once.
 * The companion builds one instance lazily, and the listener list is changed and read only on the
 * main thread.
 */
package app.net

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.datasource.net.receiver.NetworkStateReceiver
import java.lang.ref.WeakReference
import kotlinx.coroutines.*
import callback.LollipopNetworkCallback
import callback.NougatNetworkCallback
import repository.ConnectivityCallbacks
import com.bumptech.glide.manager.ConnectivityMonitor

class NetworkRepository private constructor(context: Context) : ConnectivityCallbacks {

    /**
     * Pending debounce for transportLive; a newer network report cancels it before it fires.
     */
    private var transportJob: Job? = null
    private var lastTransportType: Int? = null

    private var connectivityJob: Job? = null
    private var lastConnected: Boolean? = null

    /**
     * Raw reports from the registered callback; the public mediators read these, and observers
     * never see them directly.
     */
    private val connectedState = MutableLiveData<Boolean>()
    private val networkState = MutableLiveData<Network?>()

    val transportLive = MediatorLiveData<Int>()
    val networkLive = MediatorLiveData<Network?>()
    @get:JvmName("connectedLiveValue")
    val connectedLive = MediatorLiveData<Boolean>()
    fun getConnectedLive(): MediatorLiveData<Boolean> = connectedLive

    /**
     * Weak references, so a listener that nothing else holds is dropped instead of kept alive
     * here.
     */
    private var listeners = mutableListOf<WeakReference<ConnectivityMonitor.ConnectivityListener>>()

    init {
        // addSource must run on the main thread, so the wiring runs in a Main launch. This launch
        // is queued before the one in refreshInitialState, so the sources exist when the first
        // values arrive. A MediatorLiveData listens to its sources only while it has an active
        // observer, so none of this runs until something observes.
        GlobalScope.launch(Dispatchers.Main) {

            connectedLive.addSource(connectedState) { connected ->

                // Each report restarts the wait, a repeated value too, so one wait runs at a time.
                connectivityJob?.cancel()
                if (lastConnected == null || lastConnected != connected) {
                    lastConnected = connected
                }
                // Debounce: publish the connectivity state only after it has been stable for 3 s
                connectivityJob = GlobalScope.launch(Dispatchers.Main) {
                    delay(3000)
                    if (lastConnected != null) {
                        connectedLive.value = lastConnected

                        // Listeners get the same value as connectedLive, after the same delay, on
                        // the main thread.
                        lastConnected?.let { _connected ->
                            listeners.mapNotNull { it.get() }.forEach { it.onConnectivityChanged(_connected) }
                        }
                    }
                    connectivityJob = null
                }
            }

            transportLive.addSource(networkState) { network ->

                val currentTransportType = resolveTransportType(network)

                // 0 is NetworkType.NONE, so an offline report never reaches transportLive and the
                // last real type stays published.
                if (currentTransportType == 0) return@addSource

                transportJob?.cancel()

                // The job reads this field when it fires, so the type from the last report within
                // any 3 s run is the one published.
                lastTransportType = currentTransportType

                transportJob = GlobalScope.launch(Dispatchers.Main) {
                    delay(3000)
                    if (lastTransportType != null) {
                        transportLive.value = lastTransportType!!
                    }
                    transportJob = null
                }
            }

            // postValue is called from a main-thread callback, so the network reaches observers on
            // a later main-loop pass, not inside this one.
            networkLive.addSource(networkState) { network ->

                networkLive.postValue(network)
            }
        }

        // Seeds the raw state so observers get a value before any callback fires. The null network
        // makes resolveTransportType use the active network instead.
        refreshInitialState()

        if (Build.VERSION.SDK_INT >= 24) {
            NougatNetworkCallback(connectedState, networkState).register(context)
        } else if (Build.VERSION.SDK_INT >= 21) {
            LollipopNetworkCallback(connectedState, networkState).register(context)
        } else {
            NetworkStateReceiver(connectedState).register(context)
        }
    }

    private fun refreshInitialState() {
        GlobalScope.launch(Dispatchers.Main) {
            val connected = isNetworkAvailable()
            connectedState.value = connected
            networkState.value = null
        }
    }

    /**
     * Maps a network to a NetworkType code: it reads transport flags from the network's
     * capabilities, or from the legacy NetworkInfo type, then checks availability and picks a
     * code.
     */
    fun resolveTransportType(network: Network?): Int {

        val connectivityManager = AppApplication.connectivityManager

        var wifi = false
        var cellular = false
        var ethernet = false

        var currentNetwork = network
        // With no network given, API 23+ asks for the active one. Older levels, or a device with
        // no active network, use the deprecated NetworkInfo type instead.
        if (currentNetwork == null && Build.VERSION.SDK_INT >= 23) {
            currentNetwork = connectivityManager?.activeNetwork
        }

        if (currentNetwork != null) {

            val networkCapabilities = AppApplication.connectivityManager?.getNetworkCapabilities(currentNetwork)

            wifi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            cellular = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            ethernet = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        } else {

            connectivityManager?.activeNetworkInfo?.type?.let {
                when (it) {
                    ConnectivityManager.TYPE_WIFI -> {
                        wifi = true
                    }

                    ConnectivityManager.TYPE_MOBILE -> {
                        cellular = true
                    }

                    ConnectivityManager.TYPE_ETHERNET -> {
                        ethernet = true
                    }
                }
            }
        }

        // The order sets precedence. Offline wins even when a Wi-Fi flag is set, then Wi-Fi, then
        // cellular, then Ethernet. Capabilities that report none of the three give Other.
        return when {
            !isNetworkAvailable() -> NetworkType.NONE
            wifi -> NetworkType.WiFi
            cellular -> {

                // The generation is read from the active network's info, whichever network was
                // passed in. A null subtype gives plain Cellular; for example, NETWORK_TYPE_LTE
                // gives 4G.
                val subtype = connectivityManager?.activeNetworkInfo?.subtype

                if (subtype == null) {
                    NetworkType.Cellular
                } else {
                    when (subtype) {
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_IDEN,
                        TelephonyManager.NETWORK_TYPE_GSM -> NetworkType.`2G`

                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_HSPAP,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkType.`3G`

                        TelephonyManager.NETWORK_TYPE_LTE,
                        TelephonyManager.NETWORK_TYPE_IWLAN,
                        19 /* LTE_CA, hidden in the SDK */ -> NetworkType.`4G`

                        TelephonyManager.NETWORK_TYPE_NR -> NetworkType.`5G`

                        else -> NetworkType.Cellular
                    }
                }
            }

            ethernet -> NetworkType.Ethernet
            else -> NetworkType.Other
        }
    }

    override fun onDestroy() {
    }

    /**
     * runBlocking on Main.immediate runs the block inline when called on the main thread. From any
     * other thread it blocks the caller until the main thread has run it, so the list changes only
     * on the thread where the debounce reads it. Cleared references are removed first. Adding the
     * same listener twice keeps two entries, so it is notified twice.
     */
    fun addConnectivityListener(listener: ConnectivityMonitor.ConnectivityListener) {
        runBlocking(Dispatchers.Main.immediate) {
            listeners.filter { it.get() == null }.forEach {
                listeners.remove(it)
            }
            val reference = WeakReference(listener)
            listeners.add(reference)
        }
    }

    /**
     * Int codes carried by transportLive and returned by resolveTransportType.
     */
    object NetworkType {
        const val NONE = 0
        const val WiFi = 1
        const val `2G` = 2
        const val `3G` = 3
        const val `4G` = 4
        const val `5G` = 5
        const val Cellular = 6
        const val Ethernet = 10
        const val Other = 100
    }

    companion object {

        private val TAG = NetworkRepository::class.java.simpleName

        private var instance: NetworkRepository? = null

        /** Creates the repository (and its network callbacks) ahead of its first use. */
        fun init() {
            getInstance()
        }

        fun isNetworkAvailable(): Boolean = getInstance().isNetworkAvailable()

        /**
         * Double-checked creation. The first call needs AppApplication.appContext to be set,
         * because a null context fails at the !!. Creating the instance also registers the network
         * callbacks.
         */
        fun getInstance() = if (instance == null) {
            synchronized(NetworkRepository::class.java) {
                if (instance == null) {

                    val context = AppApplication.appContext

                    instance = NetworkRepository(context!!)
                }
            }
            instance!!
        } else {
            instance!!
        }

        fun getTag() = TAG

        /**
         * True when some network has a transport accepted by hasKnownTransport and the active
         * network is connected or connecting. The availability check does not depend on which
         * network matched. No networks, or no ConnectivityManager, gives false.
         */
        fun isAnyNetworkConnected(): Boolean {
            AppApplication.connectivityManager?.allNetworks?.forEach {
                if (hasKnownTransport(it)) {

                    val networkAvailable = getInstance().isNetworkAvailable()
                    if (networkAvailable) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * The Wi-Fi Aware and LoWPAN transports are checked only from O and O_MR1, the API levels
         * that added them. A null manager or null capabilities gives false.
         */
        @SuppressLint("ObsoleteSdkInt")
        private fun hasKnownTransport(network: Network): Boolean {

            AppApplication.connectivityManager?.let {

                it.getNetworkCapabilities(network)?.also { networkCapabilities ->

                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI_AWARE
                            )) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_LOWPAN
                            ))
                }
            }

            return false
        }
    }

    /**
     * A network that is still connecting counts as available. A missing ConnectivityManager or no
     * active network gives false.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        return AppApplication.connectivityManager?.activeNetworkInfo?.isConnectedOrConnecting == true
    }
}
