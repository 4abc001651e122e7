/*
 * Type aliases naming two app.proxy classes in the server package.
 */
package server

/** The service's names for the QoS probe and the lightweight protect worker. */
typealias DnsTester = app.proxy.DnsForwarder
typealias ProtectWorkerStart = app.proxy.LightweightProtectWorker
