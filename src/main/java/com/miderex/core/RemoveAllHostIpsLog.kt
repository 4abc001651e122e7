/*
 * Fixed message, built on invoke, marking the start of removing all added host IPs.
 */
package com.miderex.core

object RemoveAllHostIpsLog : () -> Any {
    override fun invoke(): Any {
        return "start remove all added host ips"
    }
}
