/*
 * Lazily builds a debug line that joins the ipv4 field of each triple's server with spaces,
 * ignoring the proxy and city parts.
 */
package com.miderex.sdk.connection

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

class MinDelayServersMessage(
    private val list: ArrayList<Triple<Proxy, CityWithOneServerVo, ServersList.Server>>,
) : Function0<String> {
    override fun invoke(): String = "the minimum delay servers is ${list.joinToString(" ") { (_, _, server) -> server.ipv4 }}"
}
