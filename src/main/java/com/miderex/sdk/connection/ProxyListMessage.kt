/*
 * Formats each proxy and city pair through ServerDetailFormatter and joins the lines with
 * newlines; the server element of every triple is dropped.
 */
package com.miderex.sdk.connection

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import app.server.display.ServerDetailFormatter

private class ProxyListMessage(private val list: List<Triple<Proxy, CityWithOneServerVo, ServersList.Server>>):()->String{
    /**
     * An empty list still yields a single trailing space.
     */
    override fun invoke(): String =  list.joinToString(separator = "\n", transform = { ServerDetailFormatter(Pair(it.first, it.second)) }) + " "
}
