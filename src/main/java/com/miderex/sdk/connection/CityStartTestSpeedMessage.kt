/*
 * Builds a speed-test start line from the city name and first server id; a missing list or server
 * prints "null".
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.CityWithOneServerVo

private class CityStartTestSpeedMessage(private val city: CityWithOneServerVo):()->String{
    override fun invoke(): String = city.cityName + "-" + city.serversList?.firstOrNull()?.serverId + " start test speed"
}
