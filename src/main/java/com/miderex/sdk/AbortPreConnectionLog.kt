/*
 * Function object that returns a fixed log message when invoked.
 */
package com.miderex.sdk

object AbortPreConnectionLog : () -> String {
    override fun invoke(): String {
        return "change vps abort pre connection"
    }
}
