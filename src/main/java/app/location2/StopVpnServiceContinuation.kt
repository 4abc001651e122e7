/*
 * Calls the repository's stopVpnService with 0 and returns its result.
 */
package app.location2

import com.miderex.sdk.VpnRepository

internal suspend fun stopVpnServiceContinuation(repository: VpnRepository): Any? = repository.stopVpnService(0)
