/*
 * Supplies fixed log text for a toggle that returns while already running.
 */
package com.miderex.sdk

internal object TogglingRunningReturnMessage : () -> String {
    override fun invoke(): String = "toggling... running return"
}
