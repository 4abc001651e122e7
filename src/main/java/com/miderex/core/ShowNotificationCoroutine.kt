/*
 * Suspend wrapper that shows the service notification with the service's stored configure intent.
 */
package com.miderex.core

import kotlinx.coroutines.CoroutineScope

class ShowNotificationCoroutine(private val service: BaseVpnService) {
    suspend fun run(scope: CoroutineScope) {
        service.showNotification(service.mConfigureIntent)
    }
}
