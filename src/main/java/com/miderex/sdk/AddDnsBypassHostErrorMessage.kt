/*
 * Supplies fixed log text for a failed bypass-host DNS addition.
 */
package com.miderex.sdk

internal object AddDnsBypassHostErrorMessage : () -> String {
    override fun invoke(): String = "add dns for bypass host error"
}
