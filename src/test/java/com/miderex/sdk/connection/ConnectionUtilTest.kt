/*
 * Tests two ConnectionUtil rules with hand-built inputs: isServerAvailable against the limits a
 * ConnectionConfig carries, and getCandidateList against an AllServers2 holding one city in each
 * of three groups.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server-choice rules the connect flow rests on. */
@RunWith(RobolectricTestRunner::class)
class ConnectionUtilTest {
    /**
     * Only id and group vary: the name is c plus the id, and the seventh argument is false just
     * for group 1.
     */
    private fun city(id: Int, group: Int) = CityWithOneServerVo(id, emptyList(), "c$id", "n", "x", null, group != 1, group)

    @Test
    fun serverIsAvailableOnlyBelowEveryThresholdOfTheConfig() {
        val config = ConnectionConfig.Builder(4).country("us").build() // error 0.15, drop 0.95, tcp fail 0.95
        assertTrue(ConnectionUtil.isServerAvailable(config, 0.1f, 0.5f, 0.5f))
        // A value equal to the limit already fails, so each limit is strict: an error rate of 0.15
        // against the limit 0.15 is unavailable, while 0.1 is available.
        assertFalse(ConnectionUtil.isServerAvailable(config, 0.15f, 0.5f, 0.5f))
        assertFalse(ConnectionUtil.isServerAvailable(config, 0.1f, 0.95f, 0.5f))
        assertFalse(ConnectionUtil.isServerAvailable(config, 0.1f, 0.5f, 1f))
        // a server with no QoS entry is not available
        assertFalse(ConnectionUtil.isServerAvailable(config, null, 0.5f, 0.5f))
    }

    @Test
    fun candidatesAreTheGroupAndTheFastestStrategyAddsTheNormalServersToAPaidGroup() {
        val all = AllServers2(0, 0, listOf(city(1, 1)), listOf(city(2, 2)), null, listOf(city(3, 3)), null)
        assertEquals(listOf(1), ConnectionUtil.getCandidateList(all, 1, true)!!.map { it.cityId })
        assertEquals(listOf(2), ConnectionUtil.getCandidateList(all, 2, false)!!.map { it.cityId })
        // Group 3 with the flag true yields its own city first, then city 1 from group 1; group 2
        // with false and group 1 yield only their own city.
        assertEquals(listOf(3, 1), ConnectionUtil.getCandidateList(all, 3, true)!!.map { it.cityId })
    }
}
