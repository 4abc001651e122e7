/*
 * Stubs out both failure-notification callbacks, leaving the other listener methods abstract for
 * subclasses.
 */
package com.miderex.sdk.exposed

abstract class SimpleVpnConnectionCallback : VpnConnectingListener {

    override fun showConnectingFailNotification() {
        // do nothing
    }

    override fun cancelConnectingFailNotification() {
        // do nothing
    }
}
