/*
 * Supplies fixed log text marking the end of a pre-connecting abort.
 */
package com.miderex.sdk

internal object ChangeVpsAbortPreConnectingEndMessage : () -> String {
    override fun invoke(): String = "change vps abort pre connecting end"
}
