/*
 * Waits for the longest TTL in the shared domain list, in seconds, then empties that same list.
 */
package app.dns

import kotlinx.coroutines.delay

suspend fun clearDomainsCoroutine() {
    val list = AclStore.domains
    if (list.isEmpty()) return
    val maxTtl = list.maxOfOrNull { it.ttl }
    // A longest TTL of 30 waits 30000 ms; entries added during the wait are cleared too.
    delay((maxTtl ?: 0L) * 1000)
    if (list.isNotEmpty()) {
        list.clear()
    }
}

/** The name StopVpnTeardown launches it by. */
suspend fun ClearDomainsCoroutine() = clearDomainsCoroutine()
