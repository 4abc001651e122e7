package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One proxy server as decoded from a server's `conf`. The city and group fields are not in the
 * decoded config; the caller copies them from the selected server.
 */
class Proxy(
    var id: String? = null,
    var host: String? = null,
    var server: String? = null,
    var port: Int = 0,
    var password: String? = null,
    var method: String? = null,
    var protocol: Int = 0,
    var country: String? = null,
    var city: String? = null,
    var region: String? = null,
    var weight: Int = 0,
    var groupId: Int = 0,
    var premium: Boolean = false,
    var adsServer: Boolean = false,
    var blocked: Boolean = false,
    var abbreviation: String? = null,
    var cityId: Int = -1,
    var serverId: Int = -1,
    var oFlag: Boolean = false,
    var ffPlugin: Boolean = false,
    var ffPluginOpts: String = "",
    var vvPlugin: Boolean = false,
    var vvPluginOpts: String = "",
) : Parcelable {

    fun address(): String = host ?: ""

    // The names the QoS probes use; the status server (/status.json on port 800) is the proxy host.
    fun host(): String? = host
    fun port(): Int = port
    fun statusHost(): String? = host

    fun describe(): String = "$country-$city($host:$port)"

    /**
     * A proxy without a host, without a server or with a port outside 1..65535 cannot be used.
     */
    fun isInvalid(): Boolean = host.isNullOrEmpty() || server.isNullOrEmpty() || port !in 1..65535

    fun isBlocked(): Boolean = blocked

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(host)
        dest.writeString(server)
        dest.writeInt(port)
        dest.writeString(password)
        dest.writeString(method)
        dest.writeInt(protocol)
        dest.writeString(country)
        dest.writeString(city)
        dest.writeString(region)
        dest.writeInt(weight)
        dest.writeInt(groupId)
        dest.writeInt(if (premium) 1 else 0)
        dest.writeInt(if (adsServer) 1 else 0)
        dest.writeInt(if (blocked) 1 else 0)
        dest.writeString(abbreviation)
        dest.writeInt(cityId)
        dest.writeInt(serverId)
        dest.writeInt(if (oFlag) 1 else 0)
        dest.writeInt(if (ffPlugin) 1 else 0)
        dest.writeString(ffPluginOpts)
        dest.writeInt(if (vvPlugin) 1 else 0)
        dest.writeString(vvPluginOpts)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String =
        "Proxy(id=$id, host=$host, server=$server, port=$port, method=$method, protocol=$protocol, " +
            "country=$country, city=$city, region=$region, weight=$weight, groupId=$groupId, " +
            "premium=$premium, adsServer=$adsServer, abbreviation=$abbreviation, cityId=$cityId, " +
            "serverId=$serverId)"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Proxy> {
            override fun createFromParcel(parcel: Parcel): Proxy = Proxy(
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(),
                parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(),
                parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0,
                parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readInt() != 0,
                parcel.readInt() != 0, parcel.readString() ?: "", parcel.readInt() != 0,
                parcel.readString() ?: ""
            )

            override fun newArray(size: Int): Array<Proxy?> = arrayOfNulls(size)
        }
    }
}
