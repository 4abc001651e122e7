/*
 * Parses trimmed JSON text into AllServers2 through the shared Gson instance in SettingsStore.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.AllServers2
import app.location2.SettingsStore

class AllServersLookup(private val text: String?) {
    operator fun invoke(): AllServers2? {
        return SettingsStore.gson.fromJson(text?.trim(), AllServersType().type)
    }
}
