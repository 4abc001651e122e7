/*
 * Fixed message, built on invoke, marking the start of replacing another VPN.
 */
package com.miderex.core

object ReplaceOtherStartLog : () -> Any {
    override fun invoke(): Any {
        return "replace other start"
    }
}
