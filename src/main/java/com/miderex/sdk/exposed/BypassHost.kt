package com.miderex.sdk.exposed

/**
 * Hands a single host to the shared repository's addBypassHost call.
 */
suspend fun bypassHost(host: String) {
    repository.addBypassHost(host)
}
