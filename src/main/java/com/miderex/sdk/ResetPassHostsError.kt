/*
 * A Function0 that always yields the fixed message "reset 2 pass all hosts error".
 */
package com.miderex.sdk

object ResetPassHostsError: Function0<Any> {
    override fun invoke(): String = "reset 2 pass all hosts error"
}
