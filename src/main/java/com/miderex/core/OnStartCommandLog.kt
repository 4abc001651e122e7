/*
 * Function object with the intent's action, null for a null intent, and the current thread id.
 */
package com.miderex.core

import android.content.Intent

internal class OnStartCommandLog(private val intent: Intent?) : () -> Any {
    override fun invoke(): Any {
        return "onStartCommand ${intent?.action} on thread=${Thread.currentThread().id}"
    }
}
