/*
 * Lazily builds a ping debug line from the city name, the proxy's address and a duration read from
 * the shared long reference at invocation time.
 */
package com.miderex.sdk.connection

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import kotlin.jvm.internal.Ref

class PingDebugMessage(
    private val vo: CityWithOneServerVo,
    private val pair: Pair<Proxy, ServersList.Server>?,
    private val duration: Ref.LongRef,
) : Function0<String> {
    override fun invoke(): String = "ping ${vo.cityName}-${pair?.first?.address()} duration=${duration.element}"
}
