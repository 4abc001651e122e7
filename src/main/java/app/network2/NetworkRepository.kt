/*
 * Tracks device connectivity and publishes it as debounced LiveData: a connected flag, a numeric
 * network type code and the current Network. The platform callback chosen for the API level writes
 * raw values into connectedState and networkSource. Mediator sources turn those into connectedData
 * and typeData, each after 3 seconds without a new value, while networkData copies networkSource
 * at once. The single instance comes from getInstance, and its init registers the sources, seeds
 * the state through initialCheck and then starts the callback.
 */
package app.network2

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import carrier.config.DeviceStore
import connectivity.ConnectivityObserver
import connectivity.NetworkCallbackApi21
import connectivity.NetworkCallbackApi24
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import legacy.network.compat.receiver.monitor.LegacyCallback

class NetworkRepository {

    /**
     * Mediator callbacks run only while the mediator has active observers, so nothing is derived
     * until someone observes these.
     */
    val connectedData = MediatorLiveData<Boolean>()
    val typeData = MediatorLiveData<Int>()
    val networkData = MediatorLiveData<Network?>()

    val connectedState = MutableLiveData<Boolean>()
    val networkSource = MutableLiveData<Network?>()

    /**
     * Last connectivity value seen, held for the pending connectedJob to publish.
     */
    var lastConnected: Boolean? = null

    var connectedJob: Job? = null

    /**
     * Type code the pending typeJob will publish; it is replaced when a newer emission arrives
     * within the 3 seconds.
     */
    var networkType: Int? = null

    var typeJob: Job? = null

    companion object {

        val TAG = NetworkRepository::class.java.simpleName

        @JvmField
        var instance: NetworkRepository? = null

        /**
         * Creates the instance on first call, with a second null check under the class lock so
         * that racing callers build only one; that first call runs init and starts monitoring.
         */
        fun getInstance(): NetworkRepository {
            if (instance == null) {
                synchronized(NetworkRepository::class.java) {
                    if (instance == null) {
                        instance = NetworkRepository()
                    }
                }
            }
            return instance!!
        }


        /**
         * True if any known network has one of the listed transports; false when the connectivity
         * manager is null or no network qualifies.
         */
        fun hasActiveTransport(): Boolean {

            val manager = DeviceStore.instance.connectivityManager

            return manager?.allNetworks?.any { net ->

                val caps = DeviceStore.instance.connectivityManager?.let {
                    // A SecurityException leaves the capabilities null, so that network counts as
                    // having no transport.
                    try {
                        it.getNetworkCapabilities(net)
                    } catch (e: SecurityException) {
                        null
                    }
                }

                val cell = caps?.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) ?: false

                val wifi = caps?.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) ?: false

                val ethernet = caps?.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                ) ?: false

                // The SDK checks keep each transport test to an API level that defines that
                // constant: Wi-Fi Aware needs 26 and LoWPAN needs 27.
                val wifiAware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        caps?.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI_AWARE
                        ) == true

                val bluetooth = caps?.hasTransport(
                    NetworkCapabilities.TRANSPORT_BLUETOOTH
                ) ?: false

                val lowpan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                        caps?.hasTransport(
                            NetworkCapabilities.TRANSPORT_LOWPAN
                        ) == true

                cell || wifi || ethernet || wifiAware || bluetooth || lowpan

            } == true
        }
    }

    init {

        GlobalScope.launch(Dispatchers.Main) {
            // Connectivity changes are published only after settling for 3 seconds
            connectedData.addSource(connectedState)
            { connected ->
                if (lastConnected == null || lastConnected != connected) {
                    connectedJob?.cancel()
                    lastConnected = connected
                }
                connectedJob = GlobalScope.launch(Dispatchers.Main) {
                    delay(3000)
                    lastConnected?.let { connectedData.value = it }
                    connectedJob = null
                }
            }
            typeData.addSource(networkSource)
            { network ->
                val manager = DeviceStore.instance.connectivityManager

                var activeNetwork = network

                // ConnectivityManager.activeNetwork exists only from API 23, so a null network
                // stays null on older devices and goes to the legacy branch below.
                if (activeNetwork == null && Build.VERSION.SDK_INT >= 23) {
                    activeNetwork = manager?.activeNetwork
                }

                val isWifi: Boolean
                val isCell: Boolean
                val isEthernet: Boolean

                if (activeNetwork != null) {
                    val capabilities = DeviceStore.instance.connectivityManager?.let {
                        try {
                            it.getNetworkCapabilities(activeNetwork)
                        } catch (e: SecurityException) {
                            null
                        }
                    }

                    isCell = capabilities?.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) == true

                    isWifi = capabilities?.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    ) == true

                    isEthernet = capabilities?.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET
                    ) == true
                } else {
                    // Without a Network object, the legacy NetworkInfo type chooses at most one of
                    // the three flags.
                    val fallback = manager?.activeNetworkInfo?.type

                    isWifi = fallback == ConnectivityManager.TYPE_WIFI
                    isCell = fallback == ConnectivityManager.TYPE_MOBILE
                    isEthernet = fallback == ConnectivityManager.TYPE_ETHERNET
                }

                // Reads connectedState, so it depends on initialCheck setting connectedState
                // before networkSource.
                val type = if (connectedState.value != true) {
                    0
                } else {
                    // Codes: 1 is Wi-Fi, and 2 to 5 group cellular subtypes from GPRS/EDGE-class
                    // through UMTS/HSPA-class and LTE to NR. 6 is any other cellular subtype, 10
                    // is Ethernet and 100 is any other transport while connected. Wi-Fi wins when
                    // several flags are true.
                    when {
                        isWifi -> 1

                        isCell -> {
                            when (manager?.activeNetworkInfo?.subtype) {
                                TelephonyManager.NETWORK_TYPE_GPRS,
                                TelephonyManager.NETWORK_TYPE_EDGE,
                                TelephonyManager.NETWORK_TYPE_CDMA,
                                TelephonyManager.NETWORK_TYPE_1xRTT,
                                TelephonyManager.NETWORK_TYPE_IDEN,
                                TelephonyManager.NETWORK_TYPE_GSM -> 2

                                TelephonyManager.NETWORK_TYPE_EVDO_0,
                                TelephonyManager.NETWORK_TYPE_EVDO_A,
                                TelephonyManager.NETWORK_TYPE_UMTS,
                                TelephonyManager.NETWORK_TYPE_EVDO_B,
                                TelephonyManager.NETWORK_TYPE_EHRPD,
                                TelephonyManager.NETWORK_TYPE_HSDPA,
                                TelephonyManager.NETWORK_TYPE_HSPA,
                                TelephonyManager.NETWORK_TYPE_HSUPA,
                                TelephonyManager.NETWORK_TYPE_HSPAP,
                                TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 3

                                TelephonyManager.NETWORK_TYPE_LTE,
                                TelephonyManager.NETWORK_TYPE_IWLAN,
                                // LTE carrier aggregation, hidden in the public SDK
                                19 -> 4

                                TelephonyManager.NETWORK_TYPE_NR -> 5

                                else -> 6
                            }
                        }

                        isEthernet -> 10

                        else -> 100
                    }
                }

                // When disconnected, typeData is never sent a value, so it keeps the last type.
                if (type == 0) return@addSource

                // Example: Wi-Fi (1) and then LTE (4) within 3 seconds. The first job is
                // cancelled, networkType becomes 4, and typeData receives only 4.
                typeJob?.cancel()
                networkType = type

                typeJob =
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(3000)

                        networkType?.let {
                            typeData.value = it
                        }

                        typeJob = null
                    }
            }
            // Unlike the other two, this copies every networkSource value with no delay.
            networkData.addSource(networkSource) {
                networkData.postValue(it)
            }
        }

        // Called after the launch above, so both coroutines are queued on Main in that order and
        // the sources are registered before the first values are set.
        initialCheck()

        // The callback class depends on the API level. LegacyCallback gets only connectedState, so
        // on those devices networkSource is set only by initialCheck.
        val callbacks: ConnectivityObserver = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                NetworkCallbackApi24(
                    connectedState,
                    networkSource
                )

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
                NetworkCallbackApi21(
                    connectedState,
                    networkSource
                )

            else -> LegacyCallback(connectedState)
        }

        callbacks.start(DeviceStore.instance.context)
    }

    /**
     * Uses the legacy NetworkInfo; false when the manager or the active network info is null.
     */
    fun isConnected(): Boolean {
        val manager = DeviceStore.instance.connectivityManager
        return manager?.activeNetworkInfo?.isConnectedOrConnecting == true
    }

    fun initialCheck() {
        // Setting connectedState before networkSource means the type source already sees the
        // current connectivity; null makes it fall back to the active network.
        GlobalScope.launch(Dispatchers.Main) {
            val isConnected = isConnected()
            connectedState.value = isConnected
            networkSource.value = null
        }
    }
}
