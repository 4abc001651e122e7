/*
 * Runs the supervisor's process supervision in the calling coroutine.
 */
package app.proxy

internal suspend fun startQosServer(task: DnsForwarder.ProcessSupervisor) {
    task.superviseProcess()
}
