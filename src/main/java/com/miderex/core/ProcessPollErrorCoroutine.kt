/*
 * Suspend error callback that stops the VPN with code 32, whatever exception it receives.
 */
package com.miderex.core

class ProcessPollErrorCoroutine(private val service: BaseVpnService) : suspend (Exception) -> Unit {
    override suspend fun invoke(error: Exception) {
        service.stopVpn(32)
    }
}
