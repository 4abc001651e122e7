/*
 * Checks that MccListProvider gives an empty map until a LastMccList JSON string is stored in
 * DeviceStore's preferences, and the parsed lists once one is.
 */
package carrier.config

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MccListProviderTest {

    @Test
    fun readsTheStoredMccListFromTheSharedPreferences() {
        DeviceStore.init(RuntimeEnvironment.getApplication())
        DeviceStore.instance = DeviceStore()
        assertTrue(MccListProvider.mccList.isEmpty())

        // commit() writes before returning, so the next read sees the JSON, where 460 maps to [1,
        // 2].
        DeviceStore.getInstance().prefs.edit().putString("LastMccList", "{\"460\":[1,2]}").commit()
        assertEquals(listOf(1, 2), MccListProvider.mccList["460"])
    }
}
