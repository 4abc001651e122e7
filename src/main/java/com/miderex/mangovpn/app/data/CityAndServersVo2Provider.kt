package com.miderex.mangovpn.app.data

import app.data.MemoryDataProvider
import java.util.concurrent.atomic.AtomicBoolean

/** The selected city as the ad code reads it, and the flag of a self-served ad load. */
object CityAndServersVo2Provider {
    private val adLoadingFlag = AtomicBoolean(false)

    fun getSelectedCity() = MemoryDataProvider.cachedCityServers

    fun getAdLoadingFlag() = adLoadingFlag
}
