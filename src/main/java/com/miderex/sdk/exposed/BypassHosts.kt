package com.miderex.sdk.exposed

/**
 * Hands a whole host list to the shared repository in one call.
 */
suspend fun bypassHosts(hosts: List<String>) {
    repository.addBypassHosts(hosts)
}
