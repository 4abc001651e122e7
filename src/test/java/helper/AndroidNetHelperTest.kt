/*
 * Checks AndroidNetHelper's small helpers under Robolectric: lowercase hex MD5 with signatureHash
 * giving the same value, numeric-only address parsing, binary octets to decimal, and a quiet
 * close.
 */
package helper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.Closeable
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AndroidNetHelperTest {

    @Test
    fun digestIsLowerHexMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AndroidNetHelper.digest("abc"))
        assertEquals(AndroidNetHelper.digest("abc"), AndroidNetHelper.signatureHash("abc"))
    }

    @Test
    fun parsesOnlyNumericAddresses() {
        assertEquals("1.2.3.4", AndroidNetHelper.parseNumericAddress("1.2.3.4")?.hostAddress)
        assertNotNull(AndroidNetHelper.parseNumericAddress("::1"))
        assertNull(AndroidNetHelper.parseNumericAddress("localhost"))
        // 256 is outside an octet's 0 to 255 range, so the whole string gives null instead of a
        // wrapped address.
        assertNull(AndroidNetHelper.parseNumericAddress("256.1.1.1"))
        assertNull(AndroidNetHelper.parseNumericAddress(""))
    }

    @Test
    fun binaryOctetBecomesDecimal() {
        // 10101000 is 128 + 32 + 8 = 168.
        assertEquals("168", AndroidNetHelper.binaryToDecimal("10101000"))
        assertEquals("0", AndroidNetHelper.binaryToDecimal("00000000"))
    }

    @Test
    fun closeQuietlySwallowsTheFailure() {
        // The test passes when no exception escapes, both for a throwing closeable and for null.
        AndroidNetHelper.closeQuietly(Closeable { throw IOException("boom") }, "test")
        AndroidNetHelper.closeQuietly(null, "test")
    }
}
