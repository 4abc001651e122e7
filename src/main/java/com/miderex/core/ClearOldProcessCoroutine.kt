/*
 * Suspend wrapper that asks the service to kill its old processes.
 */
package com.miderex.core

import kotlinx.coroutines.CoroutineScope

class ClearOldProcessCoroutine(private val service: BaseVpnService) {
    suspend fun run(scope: CoroutineScope) {
        service.killAllOldProcess()
    }
}
