/*
 * Prints messages to standard output only after SettingsStore is initialized.
 */
package com.miderex.sdk.exposed

import app.location2.SettingsStore

object Debugger {

    fun print(message: String) {
        if (SettingsStore.initialized) {
            println(message)
        }
    }
}
