/*
 * Pins ObjectFormatter's text output. A rate is shown in 1024-based units, so 1536 / 1024 gives
 * 1.5 KB/s, and 3665000 ms is 3665 s, that is 01:01:05. A bundled flag resource id wins over the
 * URL.
 */
package common

import org.junit.Assert.assertEquals
import org.junit.Test

class ObjectFormatterTest {

    @Test
    fun rateUsesTheLargestFittingUnit() {
        assertEquals("512 B/s", ObjectFormatter.formatRate(512))
        assertEquals("1.5 KB/s", ObjectFormatter.formatRate(1536))
        assertEquals("2.0 MB/s", ObjectFormatter.formatRate(2L * 1024 * 1024))
    }

    @Test
    fun millisecondsAsClock() {
        assertEquals("01:01:05", ObjectFormatter.formatTime(3665000))
    }

    @Test
    fun bundledFlagWinsOverUrl() {
        assertEquals(7, ObjectFormatter.flagImage(Pair("https://img/us.png", 7)))
        assertEquals("https://img/xx.png", ObjectFormatter.flagImage(Pair("https://img/xx.png", null)))
    }
}
