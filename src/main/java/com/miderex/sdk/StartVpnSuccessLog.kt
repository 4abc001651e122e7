/*
 * A Function0 that always yields the fixed message "start vpn service success".
 */
package com.miderex.sdk

object StartVpnSuccessLog: Function0<Any> {
    override fun invoke(): String = "start vpn service success"
}
