/*
 * Stores an IP list for a host and request address, stamped with its creation time.
 */
package com.miderex.mangovpn.datasource.db.entity

import androidx.annotation.Keep
import java.util.Calendar
import java.util.TimeZone

@Keep
data class HostEntity(var host: String, var requestAddress: String, var ipList: String) {
    /**
     * The id hashes the joined string, so host "ab" with address "c" gets the same id as "a" with
     * "bc".
     */
    var id: Int = (host + requestAddress).hashCode()
    var update: Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
}
