/*
 * Function object naming the active list mode and joining only the chosen list, white or black,
 * plus the restart flag.
 */
package com.miderex.core

class ProxyListModeLog(private val useWhiteList: Boolean, private val whiteList: List<String>?, private val blackList: List<String>?, private val restart: Boolean) : () -> Any {
    override fun invoke(): Any {
        return "using proxy list mode is ${if (useWhiteList) "whiteList" else "blackList"} ${(if (useWhiteList) whiteList else blackList)?.joinToString(separator = " ", transform = {it})} restart=$restart"
    }
}
