/*
 * Supplies fixed log text for a failed change of proxied apps.
 */
package com.miderex.sdk

internal object ChangeProxyAppsErrorMessage : () -> String {
    override fun invoke(): String = "change proxy apps error"
}
