/*
 * Function object whose message gives the milliseconds elapsed since startTime, measured when
 * invoked, and the space-joined permissions.
 */
package com.miderex.core

class ConsumedTimeLog(private val startTime: Long, private val permissions: ArrayList<String>) : () -> Any {
    override fun invoke(): Any {
        return """
            consumed=${System.currentTimeMillis() - startTime} has vpn permission=${permissions.joinToString(separator = " ", transform = {it})}
        """.trimIndent()
    }
}
