/*
 * Supplies the same fixed warning text that RemovedAppMessage supplies about a removed app.
 */
package com.miderex.core

object RemovedAppMessageAlt : () -> String {
    override fun invoke(): String {
        return "this app may has been removed on you phone"
    }
}
