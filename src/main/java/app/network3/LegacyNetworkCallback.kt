/*
 * Tracks networks through a callback registered with an empty NetworkRequest and publishes the
 * same two values as the default-network variant: an availability flag and a preferred network.
 * register must run first; it has no API-level check and does not catch SecurityException.
 * onAvailable adds networks to an insertion-ordered set and posts a preferred one. onLost prunes
 * the set and then either picks a replacement from what remains or posts false when the set is
 * empty. All capability lookups go through the shared DeviceStore connectivity manager.
 */
package app.network3

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import carrier.config.DeviceStore
import androidx.lifecycle.MutableLiveData

class LegacyNetworkCallback(
    private val available: MutableLiveData<Boolean>,
    private val networkState: MutableLiveData<Network?>,
) : ConnectivityManager.NetworkCallback(), NetworkRegistrar {
    private val activeNetworks = mutableSetOf<Network>()

    override fun register(context: Context) {
        // With no connectivity manager, nothing is registered and neither LiveData is ever posted.
        DeviceStore.instance.connectivityManager?.let {
            // No capabilities or transports are added, so the networks matched follow the
            // builder's defaults.
            val request = NetworkRequest.Builder()
                .build()
            it.registerNetworkCallback(request, this)
        }
    }

    /**
     * Runs the same six-transport test as the default variant, but getNetworkCapabilities is not
     * wrapped in a try, so a SecurityException from it propagates to the callback.
     */
    fun hasWantedTransport(network: Network): Boolean {
        val cm = DeviceStore.instance.connectivityManager
        val capabilities = cm?.getNetworkCapabilities(network)
        val hasCellularTransport =
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
        // 0
        val hasWifiTransport =
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        // 1
        val hasEthernetTransport =
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ?: false
        // 3
        val hasWifiAwareTransport =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && capabilities != null) {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            } else {
                false
            }
        // 5
        val hasBluetoothTransport =
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ?: false
        // 2
        val hasLowpanTransport =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && capabilities != null) {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)
            } else {
                false
            } // 6
        return hasCellularTransport || hasWifiTransport || hasEthernetTransport || hasWifiAwareTransport || hasBluetoothTransport || hasLowpanTransport
    }

    fun hasTransport(network: Network, transport: Int): Boolean {
        val cm = DeviceStore.instance.connectivityManager
        val capabilities = cm?.getNetworkCapabilities(network)
        return capabilities?.hasTransport(transport) ?: false
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        logi { "new available network=$network" }
        activeNetworks.add(network)
        // Posted on every onAvailable, even when the flag is already true.
        available.postValue(true)
        // Prefer a wanted network without VPN transport, then any VPN network,
        // then the network that just became available
        var preferredNetwork = activeNetworks.filter {
            hasWantedTransport(it)
        }.firstOrNull {
            !hasTransport(it, NetworkCapabilities.TRANSPORT_VPN)
        } ?: activeNetworks.firstOrNull {
            hasTransport(it, NetworkCapabilities.TRANSPORT_VPN)
        } ?: network.let {
            it
        }
        networkState.postValue(preferredNetwork)
    }

    /**
     * These three overrides only call the superclass, so capability, link or losing events never
     * change the set or the chosen network.
     */
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
    ) {
        super.onCapabilitiesChanged(network, networkCapabilities)
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties)
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        activeNetworks.removeAll { it == network }
        // Removes remaining networks that no longer show a wanted transport, so every survivor
        // passes the filter used below.
        activeNetworks.removeAll {
            !hasWantedTransport(it)
        }
        // networkState is recomputed from the remaining set; false is passed only once the set is empty.
        if (activeNetworks.isEmpty()) {
            available.postValue(false)
        } else {
            // Example: the set is {W, V}, where V has VPN plus Wi-Fi. Losing W leaves only V, no
            // entry lacks VPN, so the second step posts V. first() cannot throw here because the
            // empty case is handled above.
            networkState.postValue(
                activeNetworks.filter { hasWantedTransport(it) }
                    .firstOrNull { !hasTransport(it, NetworkCapabilities.TRANSPORT_VPN) }
                    ?: activeNetworks.firstOrNull { hasTransport(it, NetworkCapabilities.TRANSPORT_VPN) }
                    ?: activeNetworks.first()
            )
        }
    }
}
