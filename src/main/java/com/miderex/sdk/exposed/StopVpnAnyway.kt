package com.miderex.sdk.exposed

import android.content.Context

/**
 * Forwards the given Android context to the shared repository's stopVpnAnyway call.
 */
suspend fun stopVpnAnyway(context: Context) {
    repository.stopVpnAnyway(context)
}
