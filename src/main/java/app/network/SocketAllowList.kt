/*
 * Holds a mutable, process-wide set of host names, created with an initial capacity of 20.
 */
package app.network

object SocketAllowList {
    val allowedHosts = HashSet<String>(20)
}
