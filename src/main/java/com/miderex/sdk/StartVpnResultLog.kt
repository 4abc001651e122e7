/*
 * A Function0 that always yields the fixed message "start vpn result is success".
 */
package com.miderex.sdk

object StartVpnResultLog: Function0<Any> {
    override fun invoke(): String = "start vpn result is success"

}
