package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.ceil

/**
 * Quality of one proxy. The DNS test gives five values in this order: drop rate, error rate, TCP
 * failure rate, the middle latency (delay, -1 when unknown) and the status score.
 */
class ProxyQos(
    val id: String?,
    val host: String?,
    val port: Int,
    val countryCode: String?,
    val city: String?,
    val protocol: Int,
    val weight: Int,
    var errorRate: Float,
    var dropRate: Float,
    var tcpFailRate: Float,
    var delay: Float,
    var status: Int,
    var ping: Int = -1,
) : Parcelable {

    constructor(proxy: Proxy, ping: Int, dns: List<Float>) : this(
        proxy.id, proxy.host, proxy.port, proxy.country, proxy.city, proxy.protocol, proxy.weight,
        dns[1], dns[0], dns[2], dns[3], ceil(dns[4]).toInt(), ping
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(host)
        dest.writeInt(port)
        dest.writeString(countryCode)
        dest.writeString(city)
        dest.writeInt(protocol)
        dest.writeInt(weight)
        dest.writeFloat(errorRate)
        dest.writeFloat(dropRate)
        dest.writeFloat(tcpFailRate)
        dest.writeFloat(delay)
        dest.writeInt(status)
        dest.writeInt(ping)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String =
        "ProxyQos(host=$host, port=$port, countryCode=$countryCode, city=$city, errorRate=$errorRate, " +
            "dropRate=$dropRate, tcpFailRate=$tcpFailRate, delay=$delay, status=$status, ping=$ping)"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProxyQos> {
            override fun createFromParcel(parcel: Parcel): ProxyQos = ProxyQos(
                parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readString(),
                parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readFloat(),
                parcel.readFloat(), parcel.readFloat(), parcel.readFloat(), parcel.readInt(),
                parcel.readInt()
            )

            override fun newArray(size: Int): Array<ProxyQos?> = arrayOfNulls(size)
        }
    }
}
