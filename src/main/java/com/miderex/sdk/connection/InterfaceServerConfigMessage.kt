/*
 * Lazily builds a debug line with the city id and the raw config. A null city or config prints as
 * null.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.CityWithOneServerVo

class InterfaceServerConfigMessage(
    private val vo: CityWithOneServerVo?,
    private val config: String?,
) : Function0<String> {
    override fun invoke(): String = "get the interface server ${vo?.cityId} config= $config"
}
