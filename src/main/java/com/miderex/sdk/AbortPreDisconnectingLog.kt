/*
 * Function object that returns a fixed log message when invoked.
 */
package com.miderex.sdk

object AbortPreDisconnectingLog : () -> String {
    override fun invoke(): String {
        return "change vps abort pre disconnecting"
    }
}
