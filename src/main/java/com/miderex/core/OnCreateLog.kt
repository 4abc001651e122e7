/*
 * Supplies a fixed log line marking the start of the service's creation step.
 */
package com.miderex.core

object OnCreateLog : () -> String {
    override fun invoke(): String {
        return "BaseVpnService onCreate() start service"
    }
}
