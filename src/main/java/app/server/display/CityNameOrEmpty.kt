package app.server.display

import com.miderex.sdk.connection.model.CityWithOneServerVo

/**
 * Returns city name or empty string.
 */
object CityNameOrEmpty : (CityWithOneServerVo) -> String {
    /**
     * A null city name becomes an empty string, so callers never get null.
     */
    override fun invoke(vo: CityWithOneServerVo): String {
        return vo.cityName ?: ""
    }
}
