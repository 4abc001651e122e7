/*
 * Waits until the repository's native library is ready. It then builds a ProxyHostConfig from
 * SettingsStore, using mode 100 and empty host and DNS lists where nothing is set, and asks the
 * repository's client to start the VPN with it.
 */
package app.location2

import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyHostConfig
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.VpnRepository

/**
 * 等待仓库就绪后启动底层 VPN 连接
 */
suspend fun connectVpn(
    repository: VpnRepository,
    log: RealTimeTrafficLog?,
    proxies: List<Proxy>?,
    forceReconnect: Boolean
) {
    val nativeLib = repository.ensureInitialized()

    nativeLib.await()

    val connectionConfig = ProxyHostConfig(
        SettingsStore.getProxyHostMode() ?: 100,
        SettingsStore.getConnectionConfig()?.hostList ?: emptyList(),
        SettingsStore.getConnectionConfig()?.remoteHostList ?: emptyList(),
        SettingsStore.getConnectionConfig()?.localDnsList ?: emptyList()
    )

    try {
        // When getClient() returns null, no VPN is started and no error is raised.
        repository.getClient()?.startVpn(
            log,
            proxies,
            forceReconnect,
            connectionConfig
        )
    } catch (e: Exception) {
        {
            "connect vpn error"
        }
    }
}
