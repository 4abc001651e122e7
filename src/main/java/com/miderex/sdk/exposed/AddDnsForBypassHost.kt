/*
 * Passes a host and its DNS host list straight to the shared repository.
 */
package com.miderex.sdk.exposed

suspend fun addDnsForBypassHost(host: String, hosts: List<String>) {
    repository.addDnsForBypassHost(host, hosts)
}
