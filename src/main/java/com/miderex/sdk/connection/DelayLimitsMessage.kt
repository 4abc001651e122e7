package com.miderex.sdk.connection

// The message always reports the fixed limits; the constructor arguments are not read.
private class DelayLimitsMessage(delayMax: Int, dropRateMax: Float, tcpFailRateMax: Float):()->String{
    /**
     * Interpolates literals, so the output never changes with the constructor arguments.
     */
    override fun invoke(): String = "delayMax: ${2000}, dropRateMax: ${1.0f}, tcpFailRateMax: ${1.0f}"
}
