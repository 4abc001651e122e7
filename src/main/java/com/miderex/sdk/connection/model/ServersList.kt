/*
 * Wraps a server-list response parsed by Gson: an error number plus an optional list of servers.
 * Each Server can also travel as a Parcelable. A Server's identity rests on serverId alone, so
 * collections treat two entries with the same id as equal even when config, link or rating differ.
 */
package com.miderex.sdk.connection.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ServersList(
    @SerializedName(value = "e")
    var errno: Int,
    @SerializedName(value = "sl")
    var data: List<Server>?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServersList) return false

        if (errno != other.errno) return false
        // List equality goes through Server.equals, so two lists match when they hold the same ids
        // in the same order.
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        var result = errno
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ServersList(errno=$errno, data=$data)"
    }

    @Keep
    data class Server(
        @SerializedName(value = "id")
        var serverId: Int,
        @SerializedName(value = "conf")
        var config: String?,
        @SerializedName(value = "204")
        var link: String?,
        @SerializedName(value = "ss")
        var rating: String?,
    ) : Parcelable {

        /**
         * This field is outside the constructor, so equals, the parcel and data-class copy all
         * ignore it, and it starts false on every read.
         */
        var unavailable=false

        /**
         * The server's address, the host of its "204" link.
         */
        val ipv4: String
            get() = link?.let { runCatching { java.net.URI(it).host }.getOrNull() ?: it } ?: ""

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Server

            // Only serverId decides equality, which matches hashCode returning the id itself.
            if (serverId != other.serverId) return false

            return true
        }

        override fun hashCode(): Int {
            return serverId
        }

        override fun toString(): String {
            return "Server(serverId=$serverId, config=$config, link=$link, rating=$rating, unavailable=$unavailable)"
        }

        override fun describeContents() = 0

        /**
         * Fields are written in constructor order, and the Parcel constructor below reads them in
         * that same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeInt(serverId)
                writeString(config)
                writeString(link)
                writeString(rating)
            }
        }

        constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString()
        )

        companion object {
            // @JvmField exposes CREATOR as a static field, the form Android looks up when
            // unparceling, and createTypedArrayList in CityWithOneServerVo also uses it.
            @JvmField
            val CREATOR: Parcelable.Creator<Server> = object : Parcelable.Creator<Server> {
                override fun createFromParcel(source: Parcel): Server = Server(source)
                override fun newArray(size: Int): Array<Server?> = arrayOfNulls(size)
            }
        }
    }
}
