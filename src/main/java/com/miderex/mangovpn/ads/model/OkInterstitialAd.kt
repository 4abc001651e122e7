package com.miderex.mangovpn.ads.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity

/**
 * The creative of a full-screen self-served ad: OkNativeAd's fields, handed to
 * HarbourInterstitialActivity as a Parcelable extra. Being a data class, equal fields give an
 * equal key in the activity's listener map.
 */
@Keep
data class OkInterstitialAd(
    var cid: Int? = null,
    var crid: Int? = null,
    var ctype: Int? = null,
    var title: String? = null,
    var desc: String? = null,
    var logo: String? = null,
    var bgurl: String? = null,
    var bttxt: String? = null,
    var ttype: Int? = null,
    var turl: String? = null,
    var tpackage: String? = null,
    var tsource: String? = null
) : Parcelable {

    constructor(creative: HarbourAdEntity.AdCreative) : this(
        creative.cid, creative.crid, creative.ctype, creative.title, creative.desc, creative.logo,
        creative.bgurl, creative.bttxt, creative.ttype, creative.turl, creative.tpackage, creative.tsource
    )

    /** A click opens the target the same way as on the inline ad. */
    fun performAction(context: Context) {
        OkNativeAd(cid, crid, ctype, title, desc, logo, bgurl, bttxt, ttype, turl, tpackage, tsource)
            .performAction(context)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(cid)
        dest.writeValue(crid)
        dest.writeValue(ctype)
        dest.writeString(title)
        dest.writeString(desc)
        dest.writeString(logo)
        dest.writeString(bgurl)
        dest.writeString(bttxt)
        dest.writeValue(ttype)
        dest.writeString(turl)
        dest.writeString(tpackage)
        dest.writeString(tsource)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OkInterstitialAd> {
        override fun createFromParcel(source: Parcel): OkInterstitialAd {
            val loader = Int::class.javaObjectType.classLoader
            return OkInterstitialAd(
                source.readValue(loader) as Int?, source.readValue(loader) as Int?, source.readValue(loader) as Int?,
                source.readString(), source.readString(), source.readString(), source.readString(),
                source.readString(), source.readValue(loader) as Int?, source.readString(),
                source.readString(), source.readString()
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<OkInterstitialAd>(size)
    }
}
