/*
 * Same DNS message, but a null host is printed as null.
 */
package com.miderex.core

class DnsNotRequestedValueOfLog(private val host: String?) : () -> Any {
    override fun invoke(): Any {
        return "host: $host hasn't requested dns before"
    }
}
