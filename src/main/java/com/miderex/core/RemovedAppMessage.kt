/*
 * Supplies a fixed warning that an app may have been removed from the phone.
 */
package com.miderex.core

object RemovedAppMessage : () -> String {
    override fun invoke(): String {
        return "this app may has been removed on you phone"
    }
}
