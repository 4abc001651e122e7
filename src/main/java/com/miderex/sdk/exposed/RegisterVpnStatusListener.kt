package com.miderex.sdk.exposed

/**
 * Registers a status listener by forwarding it to the shared repository.
 */
suspend fun registerVpnStatusListener(listener: VpnStatusListener) {
    repository.registerStatusListener(listener)
}
