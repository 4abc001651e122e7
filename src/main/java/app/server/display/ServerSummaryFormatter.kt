/*
 * Renders a short label of city, host, port and test ping for a Proxy and CityWithOneServerVo
 * pair.
 */
package app.server.display

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo

/**
 * Summary view: "$city_$host:$port_${ping}ms"
 */
object ServerSummaryFormatter : (Pair<*, *>?) -> String {
    /**
     * City Tokyo, host h, port 443 and ping 30 give "Tokyo_h:443_30ms", and a null pair gives
     * "null_null:null_nullms".
     */
    override fun invoke(server: Pair<*, *>?): String {
        return StringBuilder()
            .append((server?.second as CityWithOneServerVo?)?.cityName).append('_')
            .append((server?.first as Proxy?)?.host).append(':')
            .append((server?.first as Proxy?)?.port).append('_')
            .append((server?.second as CityWithOneServerVo?)?.testPing).append("ms")
            .toString()
    }
}
