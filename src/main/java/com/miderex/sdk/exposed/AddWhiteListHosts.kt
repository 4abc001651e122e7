package com.miderex.sdk.exposed

/**
 * Hands a list of hosts to the shared repository's addWhiteListHosts call.
 */
suspend fun addWhiteListHosts(hosts: List<String>) {
    repository.addWhiteListHosts(hosts)
}
