/*
 * Builds log text naming a city and its temporary rating, read only from the triple's city element
 * each time it is invoked.
 */
package com.miderex.sdk.connection

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

private class CityRatingMessage(private val entry: Triple<Proxy, CityWithOneServerVo, ServersList.Server>?):()->String{
    override fun invoke(): String {
        return buildString {
            // A null entry or field is printed as "null".
            append("get ")
                .append(entry?.second?.cityName)
                .append(" rating is ")
                .append(entry?.second?.tempRating)
        }
    }
}
