/*
 * Supplies fixed log text for failing to remove all bypass hosts.
 */
package com.miderex.sdk

internal object RemoveAllBypassHostErrorMessage : () -> String {
    override fun invoke(): String = "remove all bypass host error"
}
