/*
 * Sets AclStore.isProtecting to true, then runs the worker; if the worker throws, the flag is
 * reset to false.
 */
package app.proxy

import app.dns.AclStore

class ProtectStartCoroutine(val worker: ProtectWorker) {
    suspend fun run() {
        try {
            AclStore.isProtecting.getAndSet(true)
            worker.run()
        } catch (e: Exception) {
            AclStore.isProtecting.getAndSet(false)
        }
    }
}
