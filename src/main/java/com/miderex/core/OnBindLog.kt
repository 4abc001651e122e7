/*
 * Builds a log line for a bind call from its action, which may be null.
 */
package com.miderex.core

class OnBindLog(private val action: String?) : () -> String {
    override fun invoke(): String {
        return "onBind action=$action"
    }
}
