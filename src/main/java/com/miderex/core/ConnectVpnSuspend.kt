/*
 * Configures the VPN service from an optional host configuration, then connects through the given
 * proxies. It stores the traffic log and notification flag, refills the shared pass-IP and
 * proxy-IP lists, clears the host list, and registers hosts on the binder according to the mode.
 */
package com.miderex.core

import com.miderex.core.BaseVpnService.VpnServiceBinder
import com.miderex.core.model.ProxyHostConfig
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import dns.HostList
import dns.PassIpList
import dns.ProxyIpList

internal suspend fun BaseVpnService.connectVpnSuspend(log: RealTimeTrafficLog?, config: ProxyHostConfig?,
                                  enableNotification: Boolean, binder: VpnServiceBinder, proxies: List<Proxy>) {
    // log messages are built but not printed
    EstablishingServiceLog
    realTimeTrafficLog = log
    val mode = config?.mode ?: 100
    // Blank entries are dropped, and a null config gives null lists.
    val passHost = config?.passHosts?.filter { it.isNotEmpty() }?.toMutableList()
    val passIp = config?.passIps?.filter { it.isNotEmpty() }?.toMutableList()
    val proxyHost = config?.proxyHosts?.filter { it.isNotEmpty() }?.toMutableList()
    setHostProxyMode(mode)
    this.enableNotification = enableNotification
    PassIpList.instance.apply {
        ips.clear()
        passIp?.forEach {
            // An entry is kept only when type() is 2 in modes 101 and 102, and 1 otherwise.
            if (type() == if (mode == 101 || mode == 102) 2 else 1) ips.add(it)
        }
    }
    ProxyIpList.instance.apply {
        ips.clear()
        proxyHost?.forEach {
            if (type() == if (mode == 100) 1 else 0) ips.add(it)
        }
    }
    when (mode) {
        100 -> {
            HostList.instance.hosts.clear()
            // Pass and proxy hosts are merged into a copy, so passHost itself is left unchanged.
            binder.addBypassHostsStatic(passHost?.toMutableList()?.apply { addAll(proxyHost ?: emptyList()) },
                    2)
        }
        101, 102 -> {
            HostList.instance.hosts.clear()
            AddWhiteListModeLog(passHost, mode)
            binder.addPassHostsStatic(passHost, 2)
        }
    }
    // Connection errors are printed, not rethrown.
    try {
        handleConnection(proxies)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
