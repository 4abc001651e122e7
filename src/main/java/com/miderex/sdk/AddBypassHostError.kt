/*
 * A Function0 that always yields the fixed message text "add bypass host error".
 */
package com.miderex.sdk

object AddBypassHostError: Function0<Any> {
    override fun invoke(): String = "add bypass host error"
}
