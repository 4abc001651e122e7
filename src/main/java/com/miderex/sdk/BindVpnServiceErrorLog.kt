/*
 * Function object that returns a fixed log message when invoked.
 */
package com.miderex.sdk

object BindVpnServiceErrorLog : () -> String {
    override fun invoke(): String {
        return "change vps bind vpn service error"
    }
}
