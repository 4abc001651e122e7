package com.miderex.sdk.exposed

/**
 * Passes one host straight to the shared repository's local-resolve call.
 */
suspend fun addHostToLocalResolve(host: String) {
    repository.addHostToLocalResolve(host)
}
