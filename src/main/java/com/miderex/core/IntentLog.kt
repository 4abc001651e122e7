/*
 * Builds a log line from the intent's string form; null prints as null.
 */
package com.miderex.core

import android.content.Intent

class IntentLog(private val intent: Intent?) : () -> String {
    override fun invoke(): String {
        return "intent: $intent"
    }
}
