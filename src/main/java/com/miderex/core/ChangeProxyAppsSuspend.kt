package com.miderex.core

suspend fun BaseVpnService.changeProxyAppsSuspend(whiteList: List<String>?, blackList: List<String>?, restart: Boolean) {
    // An empty white list counts as absent, so the black list is used instead.
    val useWhiteList = !whiteList.isNullOrEmpty()
    // the log message is built but not printed
    ProxyListModeLog(useWhiteList, whiteList, blackList, restart)
    changeVpnApps(if (useWhiteList) whiteList else blackList, useWhiteList, restart)
}
