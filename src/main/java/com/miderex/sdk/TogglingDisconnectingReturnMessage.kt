/*
 * Supplies fixed log text for a toggle that returns while disconnecting.
 */
package com.miderex.sdk

internal object TogglingDisconnectingReturnMessage : () -> String {
    override fun invoke(): String = "toggling... disconnecting return"
}
