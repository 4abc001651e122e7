/*
 * Suspending callback that shows the stopping notification with the configure intent, but only
 * when notifications are enabled and the persistent notification has been shown.
 */
package com.miderex.core

import kotlinx.coroutines.CoroutineScope

internal class StopVpnNotification(
    private val service: BaseVpnService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (service.enableNotification && service.hasShownAllTimeNotification) {
            service.showStoppingNotification(service.mConfigureIntent)
        }
    }
}
