package app.data

/** The ad code's read of the load timeout (seconds) kept in MemoryDataProvider. */
object AppDataProvider {
    fun getTimeoutSeconds(): Int = MemoryDataProvider.timeoutSeconds
}
