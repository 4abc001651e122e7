/*
 * Supplies the fixed text handleConnection, built only when the function is invoked.
 */
package com.miderex.core

object HandleConnectionMessage : () -> String {
    override fun invoke(): String {
        return "handleConnection"
    }
}
