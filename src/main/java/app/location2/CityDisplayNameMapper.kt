/*
 * Maps a city entry to the value of getDisplayCityName, typed as Any?.
 */
package app.location2

import com.miderex.sdk.connection.model.CityWithOneServerVo

internal object CityDisplayNameMapper : (CityWithOneServerVo) -> Any? {
    override fun invoke(cityVo: CityWithOneServerVo): Any? = cityVo.getDisplayCityName()
}
