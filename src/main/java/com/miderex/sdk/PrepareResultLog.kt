/*
 * Supplies a log message text that includes the Boolean result given at construction.
 */
package com.miderex.sdk

internal class PrepareResultLog(private val result: Boolean) : () -> String {
    override fun invoke(): String {
        return "VpnService.prepare(context) result=$result"
    }
}
