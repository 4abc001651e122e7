/*
 * A Function0 that always yields the fixed message "fetch vpn servers success".
 */
package com.miderex.sdk

object FetchServersSuccessLog: Function0<Any> {
    override fun invoke(): String= "fetch vpn servers success"
}
