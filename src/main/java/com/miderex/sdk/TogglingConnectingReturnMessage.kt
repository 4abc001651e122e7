/*
 * Supplies fixed log text for a toggle that returns while connecting.
 */
package com.miderex.sdk

internal object TogglingConnectingReturnMessage : () -> String {
    override fun invoke(): String = "toggling... connecting return"
}
