/*
 * Supplies fixed log text for failing to add a locally resolved host.
 */
package com.miderex.sdk

internal object AddHostLocalResolveErrorMessage : () -> String {
    override fun invoke(): String = "add host to local resolve error"
}
