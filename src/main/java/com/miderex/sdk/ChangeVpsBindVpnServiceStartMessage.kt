/*
 * Supplies fixed log text marking a service bind start during a server change.
 */
package com.miderex.sdk

internal object ChangeVpsBindVpnServiceStartMessage : () -> String {
    override fun invoke(): String = "change vps bind vpn service start"
}
