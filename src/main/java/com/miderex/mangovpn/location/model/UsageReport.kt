package com.miderex.mangovpn.location.model

import android.os.Parcel
import android.os.Parcelable

/**
 * What one connection used, built by HomeFragment when the VPN stops and shown by UsageActivity
 * (passed as a parcelable extra). The flag is the flag image url and, when bundled, its drawable.
 */
class UsageReport(
    val abbreviation: String?,
    val flag: Pair<String, Int?>,
    val host: String?,
    @get:JvmName("durationValue") val duration: Long,
    val rxRate: Long,
    val txRate: Long,
    private val premium: Boolean,
    val cityId: Int,
    val vpsId: Int,
    val port: Int,
) : Parcelable {

    fun getCountryFlag(): Pair<String, Int?> = flag
    fun getCountryName(): String? = abbreviation
    fun getServerIp(): String? = host
    fun getRxTotal(): Long = rxRate
    fun getTxTotal(): Long = txRate
    fun getDuration(): Long = duration
    fun isPremium(): Boolean = premium

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(abbreviation)
        dest.writeString(flag.first)
        dest.writeValue(flag.second)
        dest.writeString(host)
        dest.writeLong(duration)
        dest.writeLong(rxRate)
        dest.writeLong(txRate)
        dest.writeInt(if (premium) 1 else 0)
        dest.writeInt(cityId)
        dest.writeInt(vpsId)
        dest.writeInt(port)
    }

    companion object CREATOR : Parcelable.Creator<UsageReport> {
        override fun createFromParcel(source: Parcel) = UsageReport(
            source.readString(),
            Pair(source.readString() ?: "", source.readValue(Int::class.java.classLoader) as Int?),
            source.readString(),
            source.readLong(),
            source.readLong(),
            source.readLong(),
            source.readInt() == 1,
            source.readInt(),
            source.readInt(),
            source.readInt(),
        )

        override fun newArray(size: Int) = arrayOfNulls<UsageReport>(size)
    }
}
