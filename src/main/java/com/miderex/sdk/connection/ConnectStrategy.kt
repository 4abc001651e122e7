/*
 * Defines integer codes for connection strategies, with DEFAULT aliasing SMART_CONNECT (2). Two
 * predicates group them: strategies that reuse the last selected server, and the stricter subset
 * limited to premium servers.
 */
package com.miderex.sdk.connection

object ConnectStrategy {

    const val UNKNOWN = -1
    const val AUTO_CONNECT = 1
    const val SMART_CONNECT = 2
    const val USER_SELECT_REGION = 3
    const val USER_SELECT_COUNTRY = 4
    const val AUTO_CONNECT_WITH_LAST_CHOSEN_CITY = 5
    const val USER_SELECT_REGION_ONE_SHOT = 6
    const val AUTO_CONNECT_PREMIUM_WITH_LAST_CHOSEN_CITY_ONE_SHOT = 7
    const val USER_SELECT_REGION_PREMIUM_ONE_SHOT = 8
    const val SPECIFIED_SERVER = 9
    const val AUTO_CONNECT_ALL_SERVERS = 10
    const val DEFAULT = SMART_CONNECT

    const val LAST_STRATEGY = -2


    /**
     * True for 3, 5, 6, 7 and 8; for example, AUTO_CONNECT (1) and SPECIFIED_SERVER (9) give
     * false.
     */
    fun needUsingLastSelectedServer(strategy: Int): Boolean {
        return USER_SELECT_REGION == strategy ||
                AUTO_CONNECT_WITH_LAST_CHOSEN_CITY == strategy ||
                USER_SELECT_REGION_ONE_SHOT == strategy ||
                AUTO_CONNECT_PREMIUM_WITH_LAST_CHOSEN_CITY_ONE_SHOT == strategy ||
                USER_SELECT_REGION_PREMIUM_ONE_SHOT == strategy
    }

    /**
     * True only for 7 and 8, and both of these also satisfy needUsingLastSelectedServer.
     */
    fun onlyUsingPremiumServer(strategy: Int): Boolean {
        return AUTO_CONNECT_PREMIUM_WITH_LAST_CHOSEN_CITY_ONE_SHOT == strategy ||
                USER_SELECT_REGION_PREMIUM_ONE_SHOT == strategy
    }
}
