/*
 * Lazily builds a debug line saying the given interface server could not be obtained.
 */
package com.miderex.sdk.connection

class CannotGetInterfaceServerMessage(private val server: String) : Function0<String> {
    override fun invoke(): String = "can not get the interface server $server"
}
