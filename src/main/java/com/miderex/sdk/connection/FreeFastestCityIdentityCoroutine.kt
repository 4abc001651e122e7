/*
 * Suspending function that returns the given city unchanged, doing no other work.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.CityWithOneServerVo

suspend fun freeFastestCityIdentityCoroutine(city: CityWithOneServerVo): CityWithOneServerVo = city
