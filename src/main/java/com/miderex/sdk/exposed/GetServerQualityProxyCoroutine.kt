/*
 * Trims the text and parses it as JSON into a Proxy with the shared Gson instance.
 */
package com.miderex.sdk.exposed

import com.miderex.core.model.Proxy
import app.location2.SettingsStore

class GetServerQualityProxyCoroutine(
    private val text: String?,
) {
    suspend operator fun invoke():Proxy? {
        val json=text?.trim()
        return SettingsStore.gson.fromJson(json, Proxy::class.java)
    }
}
