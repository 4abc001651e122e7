/*
 * Lazily builds a debug line from the proxy's string form, or null.
 */
package com.miderex.sdk.connection

import com.miderex.core.model.Proxy

class InterfaceServerProxyMessage(private val proxy: Proxy?) : Function0<String> {
    override fun invoke(): String = "get the interface server $proxy"
}
