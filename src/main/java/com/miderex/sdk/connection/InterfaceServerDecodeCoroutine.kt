/*
 * Decodes a trimmed config using the device store's context. It throws if no store instance
 * exists.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.Coder
import carrier.config.DeviceStore

suspend fun interfaceServerDecodeCoroutine(config: String): String? =
    Coder.decodeAsync(DeviceStore.getInstance()!!.context, config.trim(), null).await()
