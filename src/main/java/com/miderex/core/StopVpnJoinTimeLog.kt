/*
 * Builds a log message giving the milliseconds elapsed since the given start time.
 */
package com.miderex.core

internal class StopVpnJoinTimeLog(
    private val startTime: Long
) : () -> String {
    override fun invoke(): String =
        "job join end time is " + (System.currentTimeMillis() - startTime)
}
