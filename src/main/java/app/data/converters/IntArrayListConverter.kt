/*
 * Converts an ArrayList of Int to JSON and back using the shared Gson instance.
 */
package app.data.converters

import app.data.MemoryDataProvider
import com.google.gson.reflect.TypeToken

class IntArrayListConverter {

    private val gson = MemoryDataProvider.gson

    fun toJson(list: ArrayList<Int>): String {
        return gson.toJson(list)
    }

    fun fromJson(value: String): ArrayList<Int> {

        // The TypeToken carries the Int element type to Gson, which type erasure would otherwise
        // drop.
        val listType = object : TypeToken<ArrayList<Int>>() {

        }.type

        return gson.fromJson(value, listType)
    }
}
