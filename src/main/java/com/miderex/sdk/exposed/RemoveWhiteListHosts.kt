package com.miderex.sdk.exposed

/**
 * Passes a host list to the shared repository's removeWhiteListHosts call.
 */
suspend fun removeWhiteListHosts(hosts: List<String>) {
    repository.removeWhiteListHosts(hosts)
}
