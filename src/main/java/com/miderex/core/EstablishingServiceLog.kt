/*
 * Function object giving the thread id at invocation time, not at creation.
 */
package com.miderex.core

object EstablishingServiceLog : () -> Any {
    override fun invoke(): Any {
        return "start establishing the vpn service at thread: ${Thread.currentThread().id}"
    }
}
