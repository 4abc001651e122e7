/*
 * Checks two rules of MemoryDataProvider. The cached city is hidden once the VIP flag is true. The
 * daily-limit reset time is the next midnight in UTC.
 */
package app.data

import com.miderex.mangovpn.location.model.CityAndServersVo2
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryDataProviderTest {
    @Test
    fun premiumHidesTheCachedCityAndTheDailyLimitEndsAtUtcMidnight() {
        val city = CityAndServersVo2(7, null, "Paris", "France", "FR", null)
        MemoryDataProvider.setCachedCityServers(city)
        MemoryDataProvider.setCachedVipFlag(false)
        assertEquals(city, MemoryDataProvider.getCachedFilteredServers())
        MemoryDataProvider.setCachedVipFlag(true)
        assertNull(MemoryDataProvider.getCachedFilteredServers())
        // Clears the shared singleton state so later tests in the same JVM start without a cached
        // city or VIP flag.
        MemoryDataProvider.setCachedCityServers(null)
        MemoryDataProvider.setCachedVipFlag(null)

        val tomorrow = MemoryDataProvider.getTomorrowMillis()
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = tomorrow }
        // A sum of zero means hour, minute and second are all 0, so the instant is exactly
        // midnight UTC.
        assertEquals(0, utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) + utc.get(Calendar.SECOND))
        val left = tomorrow - System.currentTimeMillis()
        // The reset must lie strictly in the future and at most 86,400,000 ms (one day) away.
        assertTrue(left in 1..24 * 3600_000L)
    }
}
