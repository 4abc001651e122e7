/*
 * Fixed message, built on invoke, reporting a failure to kill background processes.
 */
package com.miderex.core

object KillBackgroundErrorLog : () -> Any {
    override fun invoke(): Any {
        return "kill background process error"
    }
}
