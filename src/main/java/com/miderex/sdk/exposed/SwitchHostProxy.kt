/*
 * Asks the repository to switch the hosts to a mode, and saves that mode to settings only when the
 * call returns true.
 */
package com.miderex.sdk.exposed

import app.location2.SettingsStore

suspend fun switchHostProxy(mode: Int, hosts: List<String>): Boolean {
    val result = repository.switchHostProxy(mode, hosts)
    if (result) {
        SettingsStore.instance.setProxyHostMode(mode)
    }
    return result
}
