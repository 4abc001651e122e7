/*
 * NougatNetworkCallback names app.network3.DefaultNetworkCallback for code in package callback.
 */
package callback

typealias NougatNetworkCallback = app.network3.DefaultNetworkCallback
