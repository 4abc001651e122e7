/*
 * Parses the trimmed JSON into a Proxy using the shared Gson instance.
 */
package com.miderex.sdk.exposed

import app.location2.SettingsStore
import com.miderex.core.model.Proxy

internal suspend inline fun pingProxy(json: String?) = SettingsStore.gson.fromJson<Proxy>(json?.trim(), Proxy::class.java)
