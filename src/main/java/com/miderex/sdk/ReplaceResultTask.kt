/*
 * run suspends until receive on the repository's connectedState returns, then returns that value.
 */
package com.miderex.sdk

internal class ReplaceResultTask(private val repository: VpnRepository){

    suspend fun run() = repository.connectedState.receive()

}
