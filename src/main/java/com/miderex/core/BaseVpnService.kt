package com.miderex.core

import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import app.dns.AclStore
import dns.DnsTestTarget
import dns.HostIpStore
import java.io.File
import java.util.Comparator
import java.util.HashMap
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import logging.AdHostEntryFormatter
import logging.HostEntryFormatter
import logging.HostNameFormatter
import logging.ProxyFormatter

private class LogReleaseSemaphoreError(private val exception: Exception) : () -> Any? {
    override fun invoke(): Any {
        return "release semaphore error=" + exception.message
    }
}

private class ProxyModeListener(private val channel: Channel<Int>) : AclStore.Listener {
    override fun onValue(value: Int) {
        // offer does not suspend, so the store's callback never blocks; a value sent while nobody
        // is receiving is lost.
        channel.offer(value)
    }
}

private class LogProxyHostMode(private val mode: Int) : () -> Any? {
    override fun invoke(): Any {
        return "proxy host mode=$mode"
    }
}

private class LogStopReason(private val reason: Int) : () -> Any? {
    override fun invoke(): Any {
        return "stopVpn: reason is $reason"
    }
}

private class LogDisconnect(private val scope: CoroutineScope) : () -> Any? {
    override fun invoke(): Any {
        return "disconnect $scope"
    }
}

private class LogWhiteList(private val list: List<String>?, private val mode: Int) : () -> Any? {
    override fun invoke(): Any {
        return "add white list=" + list?.joinToString(" ", transform = HostNameFormatter) + " mode=" + mode + " usePassHost=" + BaseVpnService.usePassHost + " useTransparent=" + BaseVpnService.useTransparent
    }
}

private class LogSetAdHost(private val map: HashMap<String, String>) : () -> Any? {
    override fun invoke(): Any {
        return "set ad(mixed) host=" + map.entries.joinToString(" ", transform = AdHostEntryFormatter) + " to " + map.hashCode()
    }
}

private class LogReturnHostCount(private val list: List<Triple<Proxy, ProxyQos, HashMap<String, String>?>>) : () -> Any? {
    override fun invoke(): Any {
        // Only the first triple's host map is shown; with an empty list both parts print as null.
        return "get return (" + list.getOrNull(0)?.third?.entries?.size + ")host=" + list.getOrNull(0)?.third?.entries?.joinToString(" ", transform = HostEntryFormatter)
    }
}

private class LogNewAdsServer(private val list: List<Proxy>?) : () -> Any? {
    override fun invoke(): Any {
        return list?.joinToString(" ", transform = ProxyFormatter) + "->" + if (BaseVpnService.useNewAdsServer) {
            "useNewAdsServer"
        } else {
            "notUseNewAdsServer"
        }
    }
}

private class ProxyCountComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // larger host maps sort first
        return compareValues(((b as Triple<*, *, *>).third as HashMap<*, *>?)?.size ?: 0, ((a as Triple<*, *, *>).third as HashMap<*, *>?)?.size ?: 0)
    }
}

internal class VpnServiceBinder(private val service: BaseVpnService) {
    suspend fun stopVpn(scope: CoroutineScope, reason: Int) {
        // Stopping is only attempted from states 0 and 2; any other state makes this call do
        // nothing.
        if (service.state == 2 || service.state == 0) {
            // the log message is built but never written
            BaseVpnService.TAG
            LogDisconnect(scope)
            service.stopVpn(reason)
        }
    }

    suspend fun setSmoothCasting(enable: Boolean, smoothCastingChanged: Boolean) {
        BaseVpnService.smoothCasting = enable
        service.changeVpnSettings(BaseVpnService.smoothCasting, smoothCastingChanged)
    }

    suspend fun switchHostModeCoroutine(proxyHostMode: Int, hostNameList: List<String>?): Boolean {
        var incNum = 0
        service.setHostProxyMode(proxyHostMode)
        // Mode 100 resets cached host IPs and adds bypass hosts. Modes 101 and 102 reset them and
        // add pass hosts. Any other mode changes only the proxy mode before waiting.
        if (proxyHostMode != 100) {
            when (proxyHostMode) {
                101, 102 -> {
                    HostIpStore.getInstance().hostIps.clear()
                    // the log message is built but never written
                    BaseVpnService.TAG
                    LogWhiteList(hostNameList, proxyHostMode)
                    addPassHostsStatic(hostNameList, 2)
                }
            }
        } else {
            HostIpStore.getInstance().hostIps.clear()
            addBypassHostsStatic(hostNameList, 2)
        }
        // The channel has no buffer, so offer in the listener drops a value whenever this
        // coroutine is not already suspended in receive, for example during the delay.
        val notify = Channel<Int>()
        val listener = ProxyModeListener(notify)
        AclStore.addListener(listener)
        var receive = notify.receive()
        // wait until the store reports the state that matches the requested mode
        while (true) {
            // Mode 100 is done when the store reports 1; every other mode waits for 4. Any other
            // value is dropped and the loop blocks on the next one, so it only returns once a
            // matching value arrives.
            if ((receive == 1 && proxyHostMode == 100) || (receive == 4 && proxyHostMode != 100)) {
                AclStore.removeListener(listener)
                return true
            }
            // Only the first five mismatched values are followed by a 300 ms pause, at most 1.5 s
            // in total; after that, values are read with no delay.
            if (incNum < 5) {
                incNum++
                delay(300L)
            }
            receive = notify.receive()
        }
    }

    suspend fun replaceOtherVpnCoroutine() {
        if (service.state == 0) {
            // the log message is built but never written
            BaseVpnService.TAG
            ReplaceOtherVpnThreadLog
            service.replaceOtherVpn()
        }
    }
}

internal suspend fun testProxyQos(service: BaseVpnService, proxy: Proxy, target: DnsTestTarget, file: File): Triple<Proxy, ProxyQos, HashMap<String, String>?> {
    val result = service.testDnsQos(proxy, target, service.qosDispatcher, file)
    val list = result.first
    return Triple(
        proxy,
        ProxyQos(
            proxy.id, proxy.host, proxy.port, proxy.country, proxy.city, proxy.protocol, proxy.weight,
            list[1].toFloat(), list[0].toFloat(), list[2].toFloat(), list[3].toFloat(),
            ceil(list[4].toFloat()).toInt()
        ),
        result.second
    )
}

internal suspend fun closeTunFd(service: BaseVpnService) {
    // The field is cleared after close, so a second call finds null and skips closing.
    service.tunfd?.close()
    service.tunfd = null
}

private object LogProcessPollExit : () -> Any? {
    override fun invoke(): Any {
        return "guarded process poll exit"
    }
}

private object LogRemovePassHostIps : () -> Any? {
    override fun invoke(): Any {
        return "start remove all added pass-only host ips"
    }
}
