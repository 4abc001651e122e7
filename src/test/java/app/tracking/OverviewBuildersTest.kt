/*
 * Checks two analytics builders without a screen. ConnectionOverviewLogger sends its JSON only
 * once every slot is filled. JsonEventBuilder keeps values only while the session id it was given
 * matches SessionState's.
 */
package app.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverviewBuildersTest {
    @Test
    fun connectionOverviewIsSentOnlyWithEverySlotFilled() {
        // The shared session that the builders' own ids are compared with.
        SessionState.sessionId = "s1"
        val sent = ArrayList<String>()
        val full = ConnectionOverviewLogger { sent += it }.apply { sessionId = "s1"; beginNow() }
        // the keys the callers name, then the logger's own stages, whose key literals are blank
        listOf("u" to "s1", "e" to 0, "c" to 7, "v" to 9, "d" to 100L, "ts" to 5L, "cc" to 2).forEach { full.put(it.first, it.second) }
        full.retry().withEnd(true).step(500).proxy(true).log("", 1)
        full.send()
        // Exactly one send: the seven named keys plus retry, end, step, proxy and log fill every
        // slot.
        assertEquals(1, sent.size)
        // Keys come out in the order they were put.
        assertTrue(sent[0].startsWith("{\"u\":\"s1\",\"e\":0,\"c\":7,"))

        val partial = ConnectionOverviewLogger { sent += it }.apply { sessionId = "s1" }
        partial.put("u", "s1")
        partial.send()
        // With only u filled, send() adds nothing to sent and leaves the logger disabled.
        assertEquals(1, sent.size)
        assertFalse(partial.enabled)
    }

    @Test
    fun disconnectBuilderTakesOnlyTheCurrentSession() {
        SessionState.sessionId = "new"
        val b = JsonEventBuilder { }
        b.putSessionId("old")
        b.putInt(0)
        // An id other than SessionState's "new" finishes the builder, and the putInt after it
        // leaves values empty.
        assertTrue(b.isFinished)
        assertEquals(0, b.values.size)
        b.putSessionId("new")
        b.putInt(0)
        b.putInt(4)
        b.put("tt", 30L)
        // Only the last putInt value, 4, appears, under s, followed by tt.
        assertEquals("{\"s\":4,\"tt\":30}", b.toJson())
    }
}
