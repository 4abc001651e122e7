/*
 * reset sets MemoryDataProvider's dailyCounter and sessionCounter to zero in one call.
 */
package app.data

/** The counters that start again from zero on the first home visit of each day. */
object DailyStats {
    fun reset() {
        MemoryDataProvider.dailyCounter = 0
        MemoryDataProvider.sessionCounter = 0
    }
}
