/*
 * Supplies fixed log text naming the service disconnection callback.
 */
package com.miderex.sdk

internal object OnServiceDisconnectedAltMessage : () -> String {
    override fun invoke(): String = "onServiceDisconnected"
}
