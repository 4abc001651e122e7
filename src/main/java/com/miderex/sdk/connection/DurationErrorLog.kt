/*
 * Formats elapsed milliseconds and the message of the exception in errorRef, read only when
 * invoked.
 */
package com.miderex.sdk.connection

import kotlin.jvm.internal.Ref

class DurationErrorLog(
    private val startTime: Long,
    private val errorRef: Ref.ObjectRef<Exception?>
) : () -> String {
    override fun invoke(): String {
        return "duration=${System.currentTimeMillis() - startTime} error=${errorRef.element?.message}"
    }
}
