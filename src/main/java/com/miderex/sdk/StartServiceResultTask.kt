/*
 * run suspends until receive on the repository's connectingState returns, then returns that value.
 */
package com.miderex.sdk

class StartServiceResultTask(private val repository: VpnRepository) {

    suspend fun run() = repository.connectingState.receive()

}
