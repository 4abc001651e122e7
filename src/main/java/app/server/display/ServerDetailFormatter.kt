/*
 * Builds a one-line, pipe-separated debug text for a server from a pair whose first value is a
 * Proxy and whose second is a CityWithOneServerVo.
 */
package app.server.display

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo

/**
 * Detail view: "|$group|$host:$port ($abbr:$cityId:$city)|$drop|$tcpFail|$error|$ping|$status|$tempRating|"
 */
object ServerDetailFormatter : (Pair<*, *>?) -> String {
    /**
     * Every field is read through nullable casts, so a null pair or null fields print as "null"
     * and the separators stay in place, while a pair holding other types throws
     * ClassCastException. For example, group 3, host h, port 443, abbreviation JP, city id 7 and
     * city Tokyo start the text as "|3|h:443 (JP:7:Tokyo)|".
     */
    override fun invoke(server: Pair<*, *>?): String {
        return StringBuilder()
            .append('|')
            .append((server?.second as CityWithOneServerVo?)?.groupId).append('|')
            .append((server?.first as Proxy?)?.host).append(':')
            .append((server?.first as Proxy?)?.port).append(" (")
            .append((server?.second as CityWithOneServerVo?)?.abbreviation).append(':')
            .append((server?.second as CityWithOneServerVo?)?.cityId).append(':')
            .append((server?.second as CityWithOneServerVo?)?.cityName).append(")|")
            .append((server?.second as CityWithOneServerVo?)?.dropRate).append('|')
            .append((server?.second as CityWithOneServerVo?)?.tcpFailRate).append('|')
            .append((server?.second as CityWithOneServerVo?)?.errorRate).append('|')
            .append((server?.second as CityWithOneServerVo?)?.testPing).append('|')
            .append((server?.second as CityWithOneServerVo?)?.status).append('|')
            .append((server?.second as CityWithOneServerVo?)?.tempRating).append('|')
            .toString()
    }
}
