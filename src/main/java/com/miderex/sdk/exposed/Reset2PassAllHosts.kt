package com.miderex.sdk.exposed

/**
 * Forwards, with no arguments, to the shared repository's reset2PassAllHosts call.
 */
suspend fun reset2PassAllHosts() {
    repository.reset2PassAllHosts()
}
