package com.miderex.sdk.connection.model

import androidx.annotation.Keep

@Keep
data class ServerQuality(var latency: Int, var load: Int) {
    /**
     * True whenever load is below 60: load 59 gives true, load 60 gives false.
     */
    val isOverLoaded: Boolean
        get() = load < 60

    override fun toString(): String {
        return "(latency=$latency, load=$load)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ServerQuality

        if (latency != other.latency) return false
        if (load != other.load) return false

        return true
    }

    override fun hashCode(): Int {
        var result = latency
        result = 31 * result + load
        return result
    }
}
