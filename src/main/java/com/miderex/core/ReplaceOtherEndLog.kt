/*
 * Function object reporting whether a descriptor was obtained and the milliseconds elapsed since
 * startTime, measured when invoked.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

internal class ReplaceOtherEndLog(private val descriptor: ParcelFileDescriptor?, private val startTime: Long) : () -> Any {
    override fun invoke(): Any {
        return "replace other end ${descriptor != null} time=${System.currentTimeMillis() - startTime}"
    }
}
