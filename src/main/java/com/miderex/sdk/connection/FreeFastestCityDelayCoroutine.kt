/*
 * Suspends for 6000 ms, then returns a city object built from fixed constructor values.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.CityWithOneServerVo
import kotlinx.coroutines.delay

suspend fun freeFastestCityDelayCoroutine(): CityWithOneServerVo {
    delay(6000)
    return CityWithOneServerVo(1, null, null, null, null, null, false, -1)
}
