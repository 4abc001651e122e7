/*
 * Supplies fixed log text for aborting a server change while pre-connecting.
 */
package com.miderex.sdk

internal object ChangeVpsAbortPreConnectingMessage : () -> String {
    override fun invoke(): String = "change vps abort pre connecting"
}
