/*
 * Closes the descriptor if present; a null descriptor returns null.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

internal suspend fun replaceOtherVpnCloseSuspend(descriptor: ParcelFileDescriptor?) = descriptor?.close()
