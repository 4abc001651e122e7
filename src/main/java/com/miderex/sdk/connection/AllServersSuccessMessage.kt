/*
 * Lazily formats a success debug line, reading the shared reference's current element each time it
 * is invoked.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.AllServers2
import kotlin.jvm.internal.Ref

class AllServersSuccessMessage(
    private val result: Ref.ObjectRef<AllServers2>,
) : Function0<String> {
    override fun invoke(): String = "AllServers get success=${result.element}"
}
