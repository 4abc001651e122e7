/*
 * Tracks the networks the platform reports through the default-network callback and publishes two
 * LiveData values from them: whether any network is up, and which network is preferred. register
 * must run first, because it attaches this object to ConnectivityManager, and only on API 24 and
 * up. Each onAvailable adds to a private set and picks the preferred network again, while onLost
 * prunes the set and posts false only when nothing is left. Transport checks read live
 * capabilities from the shared DeviceStore connectivity manager, not from the callbacks'
 * arguments.
 */
package app.network3

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import carrier.config.DeviceStore
import androidx.lifecycle.MutableLiveData

class DefaultNetworkCallback(
    private val available: MutableLiveData<Boolean>,
    private val networkState: MutableLiveData<Network?>,
) : ConnectivityManager.NetworkCallback(), NetworkRegistrar {
    /**
     * mutableSetOf keeps insertion order, so "first" in the selection below means the
     * earliest-added network, and a repeated onAvailable for the same network adds nothing.
     */
    private val activeNetworks = mutableSetOf<Network>()
    override fun register(context: Context) {
        // Below API 24 nothing is registered and neither LiveData is ever posted; a
        // SecurityException during registration leaves the same result.
        if (Build.VERSION.SDK_INT >= 24) {
            DeviceStore.instance.connectivityManager?.let {
                try {
                    it.registerDefaultNetworkCallback(this)
                } catch (e: SecurityException) {
                }
            }
        }
    }

    /**
     * True when the network's current capabilities show any of six transports; null capabilities
     * (no connectivity manager, a SecurityException, or a network the platform no longer knows)
     * count as false.
     */
    fun hasWantedTransport(network: Network): Boolean {
        val capabilities = try {
            DeviceStore.instance.connectivityManager?.getNetworkCapabilities(network)
        } catch (e: SecurityException) {
            null
        }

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
                // Wi-Fi Aware is checked only from O and LoWPAN only from O_MR1; below those
                // levels each counts as false.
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

    /**
     * Uses the same null-to-false rule as hasWantedTransport, for one transport constant given by
     * the caller.
     */
    fun hasTransport(network: Network, transport: Int): Boolean {
        val capabilities = try {
            DeviceStore.instance.connectivityManager?.getNetworkCapabilities(network)
        } catch (e: SecurityException) {
            null
        }
        return capabilities?.hasTransport(transport) ?: false
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        activeNetworks.add(network)
        logi {
            "new available network=$network, available network is=${
                activeNetworks.filter {
                    hasWantedTransport(it)
                }
            }"
        }
        // postValue delivers on the main thread later, so if several posts come quickly, observers
        // may see only the last one.
        available.postValue((true))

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

        // Example: the set holds W (Wi-Fi) and then V (VPN plus Wi-Fi). Both pass the filter and W
        // is the first without VPN, so W is posted. With only V, the second step gives V. With
        // only a network whose capabilities are null, the new network itself is posted.
        networkState.postValue(preferredNetwork)
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
    ) {
        // This and onLinkPropertiesChanged only log, so the set and both LiveData stay unchanged.
        super.onCapabilitiesChanged(network, networkCapabilities)
        logi { "network=$network capabilities change" }
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties)
        logi { "network=$network link properties change" }
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
        // Only logs; the network stays in the set until onLost.
        logi {
            "network=$network is losing, available network is=${
                activeNetworks.filter {
                    hasWantedTransport(it)
                }
            }"
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        activeNetworks.removeAll { it == network }
        activeNetworks.removeAll {
            // Also drops any remaining network that no longer shows a wanted transport, including
            // one whose capabilities now read null, so one loss can empty the whole set.
            !hasWantedTransport(it)
        }
        logi { "network=$network has lost, available network is=$activeNetworks" }
        // networkState keeps its last value; false is passed only once the set is empty.
        if (activeNetworks.isEmpty()) {
            available.postValue((false))
        }
    }
}
