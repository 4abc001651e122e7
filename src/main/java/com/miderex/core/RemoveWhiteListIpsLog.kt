/*
 * Function object listing the white-list IPs to remove, with nulls printed as null.
 */
package com.miderex.core

class RemoveWhiteListIpsLog(private val list: List<String?>?) : () -> Any  {
    override fun invoke(): Any {
        return "start remove ${list?.joinToString(separator = " ", transform = {it.toString()})} added whitelist ips"
    }
}
