/*
 * Supplies a fixed log line reporting that the guarded process poll has exited.
 */
package com.miderex.core

object PollExitLog : () -> String {
    override fun invoke(): String {
        return "guarded process poll exit"
    }
}
