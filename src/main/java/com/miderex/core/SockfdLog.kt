/*
 * Logs the descriptor's string form for handleConnection; a null descriptor prints as null.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

class SockfdLog(private val descriptor: ParcelFileDescriptor?) : () -> String {
    override fun invoke(): String {
        return "handleConnection sockfd is: $descriptor"
    }
}
