/*
 * Supplies fixed log text for a failed QoS query.
 */
package com.miderex.sdk

internal object GetQosErrorMessage : () -> String {
    override fun invoke(): String = "get qos error"
}
