/*
 * Formats one proxy-city entry as a pipe-delimited table row: premium flag, host:port, then
 * abbreviation, city id and name, then drop, TCP fail and error rates, test ping, status and
 * temporary rating.
 */
package com.miderex.sdk.connection

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

/**
 * Only the proxy and city are read; the server element is ignored.
 */
private class ProxyRowMessage(private val entry: Triple<Proxy, CityWithOneServerVo, ServersList.Server>?):()->String{
    override fun invoke(): String {
        return buildString {
            // A null entry still yields a complete row with "null" in every cell, so the number of
            // cells stays the same.
            append('|')
                .append(entry?.second?.isPremium)
                .append('|')
                .append(entry?.first?.host)
                .append(':')
                .append(entry?.first?.port)
                .append(" (")
                .append(entry?.second?.abbreviation)
                .append(':')
                .append(entry?.second?.cityId)
                .append(':')
                .append(entry?.second?.cityName)
                .append(")|")
                .append(entry?.second?.dropRate)
                .append('|')
                .append(entry?.second?.tcpFailRate)
                .append('|')
                .append(entry?.second?.errorRate)
                .append('|')
                .append(entry?.second?.testPing)
                .append('|')
                .append(entry?.second?.status)
                .append('|')
                .append(entry?.second?.tempRating)
                .append('|')
        }
    }
}
