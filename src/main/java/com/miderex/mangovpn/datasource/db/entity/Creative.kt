/*
 * Holds one ad creative with twelve non-null fields. @Keep stops code shrinking from removing or
 * renaming these fields.
 */
package com.miderex.mangovpn.datasource.db.entity

import androidx.annotation.Keep

@Keep
data class Creative(
    val bgurl: String,
    val bttxt: String,
    val cid: Int,
    val crid: Int,
    val ctype: Int,
    val desc: String,
    val logo: String,
    val title: String,
    val tpackage: String,
    val tsource: String,
    val ttype: Int,
    val turl: String
)
