/*
 * Lets connectivity code use app.network3.NetworkRegistrar under the name ConnectivityObserver.
 */
package connectivity

typealias ConnectivityObserver = app.network3.NetworkRegistrar
