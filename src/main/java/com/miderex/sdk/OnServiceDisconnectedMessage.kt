/*
 * Supplies fixed log text naming the service disconnection callback.
 */
package com.miderex.sdk

internal object OnServiceDisconnectedMessage : () -> String {
    override fun invoke(): String = "onServiceDisconnected"
}
