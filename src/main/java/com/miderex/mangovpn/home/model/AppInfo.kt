/*
 * Holds one app's row data, built from a database entity, copied from another instance, or made as
 * a fixed placeholder entry. Equality and hashing use id, icon, package name and used time. The
 * companion factories give "More", "Copy Link" and "Email" items negative ids and no icon or
 * package name. The helper checks compare packageName against fixed package strings or the
 * device's default SMS package.
 */
package com.miderex.mangovpn.home.model

import android.content.Context
import android.provider.Telephony

import androidx.annotation.Keep

import com.miderex.mangovpn.datasource.db.entity.AppInfoEntity

@Keep
data class AppInfo(
    var id: Int?,
    var icon: Int?,
    var name: String?,
    var packageName: String?,
    var notUsingProxy: Boolean?,
    var usedTime: Int?
) {

    /**
     * A null entity gives an instance with every field null.
     */
    constructor(entity: AppInfoEntity?) : this(
        entity?.id,
        entity?.icon,
        entity?.name,
        entity?.packageName,
        entity?.notUsingProxy,
        entity?.usedTime
    )

    /**
     * Copies each field one by one, and a null source gives all-null fields. Because the fields
     * are mutable vars, changing the copy leaves the source unchanged.
     */
    constructor(info: AppInfo?) : this(
        info?.id,
        info?.icon,
        info?.name,
        info?.packageName,
        info?.notUsingProxy,
        info?.usedTime
    )

    // name and notUsingProxy are not part of the identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as AppInfo

        if (id != other.id) return false
        if (icon != other.icon) return false
        if (packageName != other.packageName) return false
        if (usedTime != other.usedTime) return false

        return true
    }

    /**
     * Mixes the same four fields that equals compares, counting each null as 0, so equal objects
     * hash alike. For example, id 1 with all other fields null gives 31 after icon, 961 after
     * packageName and 29791 after usedTime.
     */
    override fun hashCode(): Int {
        var result = id ?: 0
        result = 31 * result + (icon ?: 0)
        result = 31 * result + (packageName?.hashCode() ?: 0)
        result = 31 * result + (usedTime ?: 0)
        return result
    }

    override fun toString(): String {
        return "AppInfo(id=$id, icon=$icon, name=$name, packageName=$packageName, notUsingProxy=$notUsingProxy, usedTime=$usedTime)"
    }

    fun isFaceBook(): Boolean {
        return packageName != null && packageName.equals("com.facebook.katana")
    }

    fun isWhatsApp(): Boolean {
        return packageName != null && packageName.equals("com.whatsapp")
    }

    fun isSms(context: Context): Boolean {
        // The default SMS package is looked up on every call, so the result follows the device's
        // current default SMS app.
        return packageName != null && packageName.equals(Telephony.Sms.getDefaultSmsPackage(context))
    }

    companion object {
        /**
         * These negative ids mark the placeholder items built below.
         */
        const val ID_MORE = -2022
        const val ID_COPY_LINK = -2021
        const val ID_EMAIL = -2020

        fun createMoreItem(context: Context): AppInfo {
            return AppInfo(
                ID_MORE,
                null,
                "More",
                null,
                false,
                0
            )
        }

        fun createCopyLinkItem(context: Context): AppInfo {
            return AppInfo(
                ID_COPY_LINK,
                null,
                "Copy Link",
                null,
                false,
                0
            )
        }

        fun createEmailItem(context: Context): AppInfo {
            return AppInfo(
                ID_EMAIL,
                null,
                "Email",
                null,
                false,
                0
            )
        }
    }
}
