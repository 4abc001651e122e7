/*
 * Supplies fixed log text noting that the remote binder died.
 */
package com.miderex.sdk

internal object BinderDiedMessage : () -> String {
    override fun invoke(): String = "binderDied"
}
