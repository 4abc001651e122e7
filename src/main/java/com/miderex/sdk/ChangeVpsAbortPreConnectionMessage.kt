/*
 * Supplies fixed log text for aborting a server change before connection.
 */
package com.miderex.sdk

internal object ChangeVpsAbortPreConnectionMessage : () -> String {
    override fun invoke(): String = "change vps abort pre connection"
}
