/*
 * Builds log text holding the id of the thread that invokes it.
 */
package com.miderex.sdk

internal object OnServiceConnectedThreadMessage : () -> String {
    override fun invoke(): String = "onServiceConnected thread=${Thread.currentThread().id}"
}
