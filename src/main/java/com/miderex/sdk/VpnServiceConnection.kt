/*
 * Bridges Android service binding to VpnRepository. On connect, it wraps the binder, registers
 * itself for death notice, records the interface for its context in serviceClients and sets
 * bindingFlag. On binder death or disconnect, it offers true to failState, removes the context
 * entry and clears bindingFlag. serviceRef is shared with the creator, so both see the current
 * interface.
 */
package com.miderex.sdk

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import app.vpn.VpnServiceInterface
import kotlin.jvm.internal.Ref

internal class VpnServiceConnection(
    private val serviceRef: Ref.ObjectRef<VpnServiceInterface?>,
    private val repository: VpnRepository,
    private val onBinderDied: () -> Unit,
    private val context: Context,
    private val onConnected: (VpnServiceInterface) -> Unit,
    private val onDisconnected: () -> Unit,
) : ServiceConnection, IBinder.DeathRecipient {

    override fun binderDied() {
        serviceRef.element = null
        repository.failState.offer(true)
        onBinderDied()
        repository.serviceClients.remove(context)
        repository.bindingFlag.set(false)
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        try {
            serviceRef.element = VpnServiceInterface.Stub.asInterface(binder)
            binder.linkToDeath(this, 0)
            val svc = serviceRef.element
            if (svc != null) {
                // Only the interface half of this context's pair is replaced; any existing second
                // element is kept.
                repository.serviceClients[context] = svc to repository.serviceClients[context]?.second
                onConnected(serviceRef.element!!)
            }
            repository.bindingFlag.set(true)
        } catch (e: RemoteException) {
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        try {
            repository.failState.offer(true)
            repository.serviceClients.remove(context)
            onDisconnected()
        } catch (e: RemoteException) {
            // proceed to mark disconnected below
        }
        repository.bindingFlag.set(false)
    }
}
