/*
 * Supplies a fixed message, as a no-argument function, reporting failed old-process clearing.
 */
package com.miderex.core

object ClearOldProcessErrorMessage : () -> String {
    override fun invoke(): String {
        return "clear old process error"
    }
}
