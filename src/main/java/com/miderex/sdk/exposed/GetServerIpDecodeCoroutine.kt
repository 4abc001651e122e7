/*
 * Trims the text and awaits Coder's async decode of it, using the device store's context.
 */
package com.miderex.sdk.exposed

import com.miderex.sdk.Coder
import carrier.config.DeviceStore

class GetServerIpDecodeCoroutine(
    private val text: String?,
) {
    suspend operator fun invoke():String? {
        return Coder.decodeAsync(DeviceStore.instance.getContext(), text?.trim(), null).await()
    }
}
