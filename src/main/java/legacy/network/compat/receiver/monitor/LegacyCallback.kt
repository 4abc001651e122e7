/*
 * Makes NetworkStateReceiver available in this package as LegacyCallback.
 */
package legacy.network.compat.receiver.monitor

typealias LegacyCallback = com.miderex.mangovpn.datasource.net.receiver.NetworkStateReceiver
