/*
 * Lets connectivity code use app.network3.LegacyNetworkCallback under the name
 * NetworkCallbackApi21.
 */
package connectivity

typealias NetworkCallbackApi21 = app.network3.LegacyNetworkCallback
