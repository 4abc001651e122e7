/*
 * Trims the code, then awaits Coder.decodeAsync with the stored device context; a null code stays
 * null.
 */
package com.miderex.sdk.exposed

import carrier.config.DeviceStore
import com.miderex.sdk.Coder

internal suspend inline fun pingDecode(code: String?) =
        Coder.decodeAsync(
            DeviceStore.getInstance().context,
            code?.trim(),
            null
        ).await()
