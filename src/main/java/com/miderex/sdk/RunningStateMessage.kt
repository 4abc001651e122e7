/*
 * Builds log text with the given running state, printing null as "null".
 */
package com.miderex.sdk

internal class RunningStateMessage(private val state: Int?) : () -> String {
    override fun invoke(): String = "runningState=$state"
}
