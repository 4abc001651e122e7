/*
 * Adds to VpnConnector an error recoverability test and a per-value accept check.
 */
package app.vpn.api

interface ConnectionListener<T> : VpnConnector<T> {
    fun isRecoverable(throwable: Throwable): Boolean
    fun accept(value: T): Boolean
}
