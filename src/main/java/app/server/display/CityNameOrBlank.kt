package app.server.display

import com.miderex.sdk.connection.model.CityWithOneServerVo

/**
 * Returns city name or empty string.
 */
object CityNameOrBlank : (CityWithOneServerVo) -> String {
    /**
     * Same result as CityNameOrEmpty: null city name becomes an empty string.
     */
    override fun invoke(vo: CityWithOneServerVo): String {
        return vo.cityName ?: ""
    }
}
