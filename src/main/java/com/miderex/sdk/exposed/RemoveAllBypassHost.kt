package com.miderex.sdk.exposed

/**
 * Forwards, with no arguments, to the shared repository's removeAllBypassHost call.
 */
suspend fun removeAllBypassHost() {
    repository.removeAllBypassHost()

}
