/*
 * Supplies fixed log text for failing to add a whitelist host.
 */
package com.miderex.sdk

internal object AddWhiteListHostErrorMessage : () -> String {
    override fun invoke(): String = "add white list host error"
}
