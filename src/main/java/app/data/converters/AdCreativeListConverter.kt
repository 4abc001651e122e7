/*
 * Turns lists of ad creatives into JSON text and back through the shared Gson instance.
 */
package app.data.converters

import app.data.MemoryDataProvider
import com.google.gson.reflect.TypeToken
import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity

class AdCreativeListConverter {

    private val gson = MemoryDataProvider.gson

    fun toJson(list: List<HarbourAdEntity.AdCreative>): String {
        return gson.toJson(list)
    }

    fun fromJson(value: String): List<HarbourAdEntity.AdCreative> {

        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds AdCreative objects.
        val listType = object : TypeToken<List<HarbourAdEntity.AdCreative>>() {

        }.type

        return gson.fromJson(value, listType)
    }
}
