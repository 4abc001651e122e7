/*
 * Builds log text embedding the given Context's string form when binding.
 */
package com.miderex.sdk

import android.content.Context

internal class BindVpnServiceContextMessage(private val context: Context) : () -> String {
    override fun invoke(): String = "bindVpnService context=$context"
}
