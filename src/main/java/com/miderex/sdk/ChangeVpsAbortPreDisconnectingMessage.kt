/*
 * Supplies fixed log text for aborting a server change while pre-disconnecting.
 */
package com.miderex.sdk

internal object ChangeVpsAbortPreDisconnectingMessage : () -> String {
    override fun invoke(): String = "change vps abort pre disconnecting"
}
