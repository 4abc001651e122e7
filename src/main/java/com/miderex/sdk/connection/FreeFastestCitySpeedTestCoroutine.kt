/*
 * Suspending wrapper that delegates the speed test for one city to ConnectionUtil.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.CityWithOneServerVo

suspend fun freeFastestCitySpeedTestCoroutine(vo: CityWithOneServerVo) =
    ConnectionUtil.testSpeed(vo)
