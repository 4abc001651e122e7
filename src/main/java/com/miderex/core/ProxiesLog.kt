/*
 * Logs the proxy list in a shared reference, reading it at invocation time rather than
 * construction.
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

class ProxiesLog(private val proxies: Ref.ObjectRef<String>) : () -> String {
    override fun invoke(): String {
        return "handle connection proxies list: ${proxies.element}"
    }
}
