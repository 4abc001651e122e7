/*
 * Builds a shared Gson that reads booleans leniently and reshapes AllServers2 responses. The
 * lazily created gson registers both deserializers. The AllServers2 deserializer parses with a
 * separate plain Gson, marks premium cities, and then splits every city in each of the four server
 * lists into one CityWithOneServerVo per server, tagged with a groupId for its list. The result is
 * a new AllServers2 that carries over the parsed code, port, mcc and time.
 */
package com.miderex.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import java.lang.reflect.Type

class MyGsonFactory {

    companion object {
        /**
         * A plain Gson without the custom adapters. Parsing AllServers2 through the registered
         * gson inside its own adapter would call the adapter again.
         */
        private val originalGson by lazy {
            Gson()
        }

        val gson by lazy {
            GsonBuilder()
                .registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter())
                .registerTypeAdapter(AllServers2::class.java, AllServersTypeAdapter(originalGson))
                .create()
        }
    }

    /**
     * Accepts exactly "true" or "false" as a string or JSON boolean, and the numbers 0 and 1;
     * anything else yields null. For example, "1" gives true, 2 gives null, and "TRUE" gives null,
     * because it fails the string match and asInt throws.
     */
    class BooleanTypeAdapter : JsonDeserializer<Boolean?> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Boolean? {
            var bool: Boolean? = null
            // asString throws for objects and arrays; the exception is caught here, and the later
            // asInt check fails too, leaving null.
            val string = try {
                json.asString
            } catch (e: Exception) {
                null
            }
            if (string == "false") {
                bool = false
            } else if (string == "true") {
                bool = true
            } else {
                val int = try {
                    json.asInt
                } catch (e: Exception) {
                    null
                }
                if (int == 0) {
                    bool = false
                } else if (int == 1) {
                    bool = true
                }
            }
            return bool
        }
    }

    class AllServersTypeAdapter(private val originalGson: Gson) : JsonDeserializer<AllServers2?> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): AllServers2? {
            // Re-serializes the element and parses it with the plain Gson. A null result makes the
            // whole adapter return null.
            val allServers2: AllServers2? = originalGson.fromJson<AllServers2?>(
                json.toString(),
                object : TypeToken<AllServers2>() {}.type
            )
            if (allServers2 == null) {
                return null
            }

            // The flag is set before splitting, so every per-server copy of a premium city carries
            // true. Cities in the other lists keep their parsed isPremium.
            allServers2.premiumServers?.forEach {
                it.isPremium = true
            }

            // A city with N servers becomes N entries holding one server each. For example, city A
            // with [s1, s2] gives two entries that share A's fields. A city with a null
            // serversList contributes nothing, and a null outer list stays null.
            val normalServers2 = allServers2.normalServers?.let {
                it.flatMap {
                    it.serversList?.map { server ->
                        CityWithOneServerVo(
                            cityId = it.cityId,
                            serversList = mutableListOf(server),
                            cityName = it.cityName,
                            nation = it.nation,
                            abbreviation = it.abbreviation,
                            speedTestFilePath = it.speedTestFilePath,
                            isPremium = it.isPremium,
                            groupId = 1
                        )
                    }?: emptyList()
                }
            }

            // Same split as above, tagged groupId 2.
            val premiumServers2 = allServers2.premiumServers?.let {
                it.flatMap {
                    it.serversList?.map { server ->
                        CityWithOneServerVo(
                            cityId = it.cityId,
                            serversList = mutableListOf(server),
                            cityName = it.cityName,
                            nation = it.nation,
                            abbreviation = it.abbreviation,
                            speedTestFilePath = it.speedTestFilePath,
                            isPremium = it.isPremium,
                            groupId = 2
                        )
                    }?: emptyList()
                }
            }

            // adsServers entries get groupId 4 and go into the fifth constructor argument.
            val freeServers2 = allServers2.adsServers?.let {
                it.flatMap {
                    it.serversList?.map { server ->
                        CityWithOneServerVo(
                            cityId = it.cityId,
                            serversList = mutableListOf(server),
                            cityName = it.cityName,
                            nation = it.nation,
                            abbreviation = it.abbreviation,
                            speedTestFilePath = it.speedTestFilePath,
                            isPremium = it.isPremium,
                            groupId = 4
                        )
                    }?: emptyList()
                }
            }

            // vipServers entries get groupId 3.
            val vipServers2 = allServers2.vipServers?.let {
                it.flatMap {
                    it.serversList?.map { server ->
                        CityWithOneServerVo(
                            cityId = it.cityId,
                            serversList = mutableListOf(server),
                            cityName = it.cityName,
                            nation = it.nation,
                            abbreviation = it.abbreviation,
                            speedTestFilePath = it.speedTestFilePath,
                            isPremium = it.isPremium,
                            groupId = 3
                        )
                    }?: emptyList()
                }
            }

            // Arguments are positional, so their order must stay aligned with the AllServers2
            // constructor. The four rebuilt lists replace the parsed ones.
            return AllServers2(
                allServers2.code,
                allServers2.port,
                normalServers2,
                premiumServers2,
                freeServers2,
                vipServers2,
                allServers2.mcc,
                allServers2.time
            )
        }
    }

}
