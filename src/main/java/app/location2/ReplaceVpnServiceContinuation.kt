/*
 * Delegates to replaceOtherVpnServiceInternal with a null argument and returns its result.
 */
package app.location2

import com.miderex.sdk.VpnRepository

internal suspend fun replaceVpnServiceContinuation(repository: VpnRepository): Any? =
    repository.replaceOtherVpnServiceInternal(null)
