/*
 * Same text as ProxiesLog, reading the shared reference only when invoked, so later updates
 * appear.
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

class ProxiesLogAlt(private val proxies: Ref.ObjectRef<String>) : () -> String {
    override fun invoke(): String {
        return "handle connection proxies list: ${proxies.element}"
    }
}
