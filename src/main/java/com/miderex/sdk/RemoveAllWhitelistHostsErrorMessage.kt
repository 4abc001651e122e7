/*
 * Supplies fixed log text for failing to remove all whitelist hosts.
 */
package com.miderex.sdk

internal object RemoveAllWhitelistHostsErrorMessage : () -> String {
    override fun invoke(): String = "remove all whitelist hosts error"
}
