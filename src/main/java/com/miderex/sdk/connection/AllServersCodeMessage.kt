/*
 * Lazily builds a debug line carrying the code from the all-servers request.
 */
package com.miderex.sdk.connection

class AllServersCodeMessage(private val code: Int) : Function0<String> {
    override fun invoke(): String = "get allAservers code=$code"
}
