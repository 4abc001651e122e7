/*
 * Supplies fixed log text for a failed service bind during a server change.
 */
package com.miderex.sdk

internal object ChangeVpsBindVpnServiceErrorMessage : () -> String {
    override fun invoke(): String = "change vps bind vpn service error"
}
