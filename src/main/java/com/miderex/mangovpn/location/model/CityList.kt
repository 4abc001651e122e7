/*
 * Models a city list response: an error number plus a list of City entries, each naming a city
 * with its server ids and speed-test file paths. City is Parcelable, writing and reading its six
 * fields in the same order, and it resolves its flag the same way CityAndServersVo2.flag does. The
 * companion map from lowercase two-letter codes to bundled flag drawables is shared by both
 * classes. Its three accessor functions return that same map instance, so a change made through
 * one is seen through the others.
 */
package com.miderex.mangovpn.location.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.free.vpn.mango.proxy.unblock.R
import com.google.gson.annotations.SerializedName
import app.net.ApiUrls
import util.ObjectFormatter
import java.util.Locale

@Keep
data class CityList(
    @SerializedName("e") var errno: Int, @SerializedName("dist") var data: List<City>?,
) {
    @Keep
    data class City(
        @SerializedName("cid") var cityId: Int,
        @SerializedName("vids") var serverIds: List<Int>?,
        @SerializedName("cty") var cityName: String?,
        @SerializedName("crty") var nation: String?,
        @SerializedName("abrv") var abbreviation: String?,
        @SerializedName("sp") var speedTestFilePath: List<String>?,
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Pairs a remote URL built from the abbreviation with a bundled drawable id found by
         * lowercasing it. The id is null for a null abbreviation or for a code missing from
         * flagsDrawableIds, such as "cn".
         */
        fun getFlag(): Pair<String, Int?> = Pair(
            ApiUrls.secondaryUrl + "$abbreviation.png",
            abbreviation?.lowercase(Locale.ENGLISH)?.let { CityList.getFlagDrawableIds()[it] })

        /**
         * Both lists go through writeList, matching the readList calls in the parcel constructor;
         * the field order must match it too.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(cityId)
            parcel.writeList(serverIds)
            parcel.writeString(cityName)
            parcel.writeString(nation)
            parcel.writeString(abbreviation)
            parcel.writeList(speedTestFilePath)
        }

        /**
         * Two cities are equal when cityId and cityName match; server ids, nation and paths are
         * ignored.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as City

            if (cityId != other.cityId) return false
            return cityName == other.cityName
        }

        /**
         * Hashes the same two fields that equals compares, with 0 for a null cityName.
         */
        override fun hashCode(): Int {
            var result = cityId

            result = 31 * result + (cityName?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "City(cityId=$cityId, serverIds=$serverIds, cityName=$cityName, " + "nation=$nation, abbreviation=$abbreviation, flag=${ObjectFormatter.format(getFlag())}, " + "speedTestFilePath=$speedTestFilePath)"
        }

        /**
         * Reads in writeToParcel's order. Both lists are refilled into fresh ArrayLists, so after
         * unparceling they are never null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            ArrayList<Int>().also {
                parcel.readList(it, Int::class.java.classLoader)
            },
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            ArrayList<String>().also {
                parcel.readList(it, String::class.java.classLoader)
            },
        )

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<City> {
                override fun createFromParcel(parcel: Parcel): City {
                    return City(parcel)
                }

                override fun newArray(size: Int): Array<City?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        /**
         * Keys are lowercase, so lookups must lowercase first, as both flag getters do. A code
         * with no entry yields null rather than a default flag.
         */
        private val flagsDrawableIds = hashMapOf(
            "us" to R.drawable.ic_flag_america,
            "ad" to R.drawable.ic_flag_andorra,
            "am" to R.drawable.ic_flag_armenia,
            "au" to R.drawable.ic_flag_australia,
            "at" to R.drawable.ic_flag_austria,
            "ca" to R.drawable.ic_flag_canada,
            "dk" to R.drawable.ic_flag_denmark,
            "ee" to R.drawable.ic_flag_esonia,
            "fi" to R.drawable.ic_flag_finland,
            "fr" to R.drawable.ic_flag_france,
            "de" to R.drawable.ic_flag_germany,
            "hu" to R.drawable.ic_flag_hungary,
            "is" to R.drawable.ic_flag_iceland,
            "in" to R.drawable.ic_flag_india,
            "ie" to R.drawable.ic_flag_ireland,
            "it" to R.drawable.ic_flag_italy,
            "jp" to R.drawable.ic_flag_japan,
            "nl" to R.drawable.ic_flag_netherlands,
            "no" to R.drawable.ic_flag_norway,
            "pl" to R.drawable.ic_flag_poland,
            "pt" to R.drawable.ic_flag_portugal,
            "ru" to R.drawable.ic_flag_russia,
            "sg" to R.drawable.ic_flag_singapore,
            "es" to R.drawable.ic_flag_spain,
            "se" to R.drawable.ic_flag_sweden,
            "tr" to R.drawable.ic_flag_turkey,
            "gb" to R.drawable.ic_flag_uk,
            "ua" to R.drawable.ic_flag_ukraine,
            "br" to R.drawable.ic_flag_brazil,
            "za" to R.drawable.ic_flag_southafrica,
            "ae" to R.drawable.ic_flag_dubai,
            "hk" to R.drawable.ic_flag_hongkong,
            "mx" to R.drawable.ic_flag_mexico
        )

        fun getFlagDrawableIds() = flagsDrawableIds

        fun flagResources() = flagsDrawableIds

        fun flagMap() = flagsDrawableIds
    }
}
