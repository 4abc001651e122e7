/*
 * Builds a log message with the error text and the milliseconds elapsed since startTime.
 */
package com.miderex.sdk.connection

class AllServersErrorLog(private val error: Exception, private val startTime: Long) : () -> String {
    override fun invoke(): String {
        return "AllServers get error again e=${error.message} duration=${System.currentTimeMillis() - startTime}"
    }
}
