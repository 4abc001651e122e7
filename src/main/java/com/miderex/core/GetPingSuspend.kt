/*
 * Suspending wrapper that returns the service's testPing result for a proxy.
 */
package com.miderex.core

import com.miderex.core.model.Proxy

internal suspend fun BaseVpnService.getPingSuspend(proxy: Proxy) = testPing(proxy)
