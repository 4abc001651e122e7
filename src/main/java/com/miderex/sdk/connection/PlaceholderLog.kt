/*
 * Supplies a fixed log message string whenever invoked as a lambda.
 */
package com.miderex.sdk.connection

object PlaceholderLog : () -> String {
    override fun invoke(): String {
        return "hehehehe"
    }
}
