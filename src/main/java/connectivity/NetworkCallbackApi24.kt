/*
 * Lets connectivity code use app.network3.DefaultNetworkCallback under the name
 * NetworkCallbackApi24.
 */
package connectivity

typealias NetworkCallbackApi24 = app.network3.DefaultNetworkCallback
