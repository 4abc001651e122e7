/*
 * Suspending callback that closes the service's tun descriptor if one is set, then clears the
 * field so repeated calls do nothing.
 */
package com.miderex.core

import kotlinx.coroutines.CoroutineScope

internal class ChangeVpnSettingsCloseTunfd(
    private val service: BaseVpnService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.tunfd?.close()
        service.tunfd = null
    }
}
