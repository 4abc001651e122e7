package app.proxy

class TrafficMonitorStartCoroutine(val monitor: TrafficMonitor) {
    suspend fun run() {
        try {
            // Exceptions end the monitor without reaching the caller.
            monitor.run()
        } catch (e: Exception) {
            // failures stop the monitor quietly
        }
    }
}
