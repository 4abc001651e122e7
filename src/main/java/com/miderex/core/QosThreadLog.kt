/*
 * Logs the id of whichever thread invokes it, not the thread that created it.
 */
package com.miderex.core

object QosThreadLog : () -> String {
    override fun invoke(): String {
        return "current thread on getQos method is ${Thread.currentThread().id}"
    }
}
