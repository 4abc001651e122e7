/*
 * Function object whose message says the host has not requested DNS before.
 */
package com.miderex.core

class DnsNotRequestedStringLog(private val host: String) : () -> Any {
    override fun invoke(): Any {
        return "host: $host hasn't requested dns before"
    }
}
