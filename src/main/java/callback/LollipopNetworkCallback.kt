/*
 * LollipopNetworkCallback names app.network3.LegacyNetworkCallback for code in package callback.
 */
package callback

typealias LollipopNetworkCallback = app.network3.LegacyNetworkCallback
