/*
 * Stores an app record for the database. Every field is nullable and defaults to null.
 */
package com.miderex.mangovpn.datasource.db.entity

import androidx.annotation.Keep
import com.miderex.mangovpn.home.model.AppInfo

@Keep
data class AppInfoEntity (
    var id: Int? = null,
    var icon: Int? = null,
    var name: String? = null,
    var packageName: String? = null,
    var notUsingProxy: Boolean? = null,
    var usedTime: Int? = null
){
    /**
     * Copies each AppInfo field; a null info gives an entity with all fields null.
     */
    constructor(info: AppInfo?) :
            this(info?.id,
                info?.icon,
                info?.name,
                info?.packageName,
                info?.notUsingProxy,
                info?.usedTime)
}
