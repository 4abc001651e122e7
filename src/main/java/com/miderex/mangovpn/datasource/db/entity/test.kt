/*
 * Data holder with id lists, Creative entries and two integer fields, annotated @Keep.
 */
package com.miderex.mangovpn.datasource.db.entity

import androidx.annotation.Keep

@Keep
data class test(
        val cids: List<Int>,
        val creative: List<Creative>,
        val e: Int,
        val upin: Int
)
