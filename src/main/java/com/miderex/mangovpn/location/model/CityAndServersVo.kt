/*
 * Describes one city and its servers as parsed by Gson, with the server list accepted under either
 * of two JSON keys. It derives display values: a category that falls back to the country, a
 * rating-based decoration, checks for special ids, and a flag URL plus local resource. Equality
 * ignores the server lists.
 */
package com.miderex.mangovpn.location.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import app.net.ApiUrls

import com.google.gson.annotations.SerializedName

import java.util.Locale

import kotlin.math.round

@Keep
data class CityAndServersVo(
    @SerializedName("cid")
    var cityId: Int,

    @SerializedName(value = "vps", alternate = ["sl"])
    var serversList: MutableList<ServersList.Server>?,

    @SerializedName("cty")
    var cityName: String?,

    @SerializedName("crty")
    var nation: String?,

    @SerializedName("abrv")
    var abbreviation: String?,

    @SerializedName("sp")
    var speedTestFilePath: MutableList<String>?,

    @SerializedName("isp")
    var isPremium: Boolean = false
) : Parcelable {

    /**
     * This field is not written to a Parcel, so a copy read back reports nation until category is
     * set again.
     */
    var category: String? = null
        get() = field ?: nation

    /**
     * Average server rating divided by 25 and rounded; null when there is no server list.
     */
    val decoration: Int?
        get() {
            // Null entries and null ratings are skipped. An empty list averages to NaN, which
            // rounds and converts to 0 rather than null. Example: ratings 80 and 100 average 90,
            // and 90 / 25 = 3.6, which rounds to 4.
            val ratings = serversList?.mapNotNull { it?.rating?.toDouble() }
            val avgRating: Double? = ratings?.average()
            return avgRating?.div(25)?.let { round(it).toInt() }
        }

    val isRecommend: Boolean
        get() = category == "Recommend"

    val isTitle: Boolean
        get() = cityId == -9876

    val isAutoSelect: Boolean
        get() = cityId == -10298

    val flag: Pair<String, Int?>
        get() {
            val flagUrl = ApiUrls.instance.secondaryUrl + abbreviation + ".png"
            // Lowercasing with Locale.ENGLISH keeps the key the same whatever the device locale's
            // case rules are. A null abbreviation or an unknown code gives a null resource.
            val flagRes = CityList.flagResources()[abbreviation?.lowercase(Locale.ENGLISH)]
            return Pair(flagUrl, flagRes)
        }

    constructor(source: Parcel) : this(
        source.readInt(),
        source.createTypedArrayList(ServersList.Server.CREATOR),
        source.readString(),
        source.readString(),
        source.readString(),
        ArrayList<String>().also { source.readList(it, String::class.java.classLoader) },
        source.readInt() == 1
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(cityId)
        dest.writeTypedList(serversList)
        dest.writeString(cityName)
        dest.writeString(nation)
        dest.writeString(abbreviation)
        dest.writeList(speedTestFilePath)
        dest.writeInt(if (isPremium) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only cityId, nation and isPremium are compared, so entries with different server lists or
     * city names are equal. hashCode uses the same three fields to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as CityAndServersVo

        if (cityId != other.cityId) return false
        if (nation != other.nation) return false
        if (isPremium != other.isPremium) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cityId.hashCode()
        result = 31 * result + (nation?.hashCode() ?: 0)
        result = 31 * result + isPremium.hashCode()
        return result
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CityAndServersVo> = object : Parcelable.Creator<CityAndServersVo> {
            override fun createFromParcel(source: Parcel): CityAndServersVo {
                return CityAndServersVo(source)
            }

            override fun newArray(size: Int): Array<CityAndServersVo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
