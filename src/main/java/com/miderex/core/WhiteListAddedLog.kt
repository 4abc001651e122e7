/*
 * Function object listing the entries added to the white list, with nulls printed as null.
 */
package com.miderex.core

class WhiteListAddedLog(private val list: List<String?>) : () -> Any {
    override fun invoke(): Any {
        return "added ${list.joinToString(separator = " ", transform = {it.toString()})} to white list"
    }
}
