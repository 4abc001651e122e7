/*
 * Converts a ConcurrentLinkedQueue of Int to a JSON array and back with the shared Gson instance,
 * keeping the queue's iteration order.
 */
package app.data.converters

import app.data.MemoryDataProvider
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentLinkedQueue

class IntQueueConverter {

    private val gson = MemoryDataProvider.gson

    fun toJson(list: ConcurrentLinkedQueue<Int>): String {
        return gson.toJson(list)
    }

    fun fromJson(value: String): ConcurrentLinkedQueue<Int> {

        // The TypeToken asks Gson for a ConcurrentLinkedQueue itself, not a plain list.
        val listType = object : TypeToken<ConcurrentLinkedQueue<Int>>() {

        }.type

        return gson.fromJson(value, listType)
    }
}
