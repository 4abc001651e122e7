/*
 * Function object giving the id of the thread on which it is invoked.
 */
package com.miderex.core

object ReplaceOtherVpnThreadLog : () -> Any {
    override fun invoke(): Any {
        return "replace other vpn on thread: ${Thread.currentThread().id}"
    }
}
