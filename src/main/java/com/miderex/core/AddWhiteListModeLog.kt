/*
 * Function object that builds a log line when invoked, listing white-list entries, the mode and
 * two BaseVpnService flags.
 */
package com.miderex.core

class AddWhiteListModeLog(private val whiteList: List<String?>?, private val mode: Int) : () -> Any {
    override fun invoke(): Any {
        return "add white list=${whiteList?.joinToString(separator = " ", transform = {it.toString()})} mode=$mode usePassHost=${BaseVpnService.usePassHost} useTransparent=${BaseVpnService.useTransparent}"
    }
}
