/*
 * Tracks a host name with a send counter and a creation time.
 */
package com.miderex.mangovpn.datasource.db.entity

import androidx.annotation.Keep
import java.util.Calendar
import java.util.TimeZone

@Keep
data class LogHostEntity(var host: String) {
    /**
     * Equal host strings always give equal ids.
     */
    var id: Int = host.hashCode()
    /**
     * Starts at 0 and is left out of data class equality.
     */
    var sent: Int = 0
    var time: Long = Calendar.getInstance(TimeZone.getTimeZone("GMT")).time.time
}
