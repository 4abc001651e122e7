/*
 * Function object that returns a fixed log message when invoked.
 */
package com.miderex.sdk

object AddBypassHostErrorLog : () -> String {
    override fun invoke(): String {
        return "add bypass host error"
    }
}
