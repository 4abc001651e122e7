/*
 * Suspending error handler that logs a guarded process poll exit and then stops the VPN with code
 * 32.
 */
package com.miderex.core

internal class ChangeAppsPollExitHandler(
    private val service: BaseVpnService
) : suspend (Exception) -> Unit {
    override suspend fun invoke(error: Exception) {
        BaseVpnService.TAG.e { "guarded process poll exit" }
        service.stopVpn(32)
    }
}
