/*
 * A Function0 that always yields the fixed message "start vpn service fail".
 */
package com.miderex.sdk

object StartVpnFailLog: Function0<Any> {
    override fun invoke(): String  = "start vpn service fail"
}
