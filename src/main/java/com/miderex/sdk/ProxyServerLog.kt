/*
 * Builds a log message from a selection triple, using only the city name and the proxy's string
 * form. The third element is never read.
 */
package com.miderex.sdk

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

class ProxyServerLog(private val selection: Triple<Proxy, CityWithOneServerVo, ServersList.Server>) :
	Function0<Any?> {
	override fun invoke(): String = "${selection.second.cityName}'s proxy server is=${selection.first}"

}
