/*
 * Builds one shared Gson that reads booleans written as "true"/"false" or 0/1 and post-processes
 * server lists and ads. The AllServers2 and OkUniversalAd deserializers re-serialize their JSON
 * element and parse it with a second Gson that has no adapters registered. Both instances are
 * created lazily when gson is first read.
 */
package com.miderex.mangovpn.datasource

import com.miderex.mangovpn.ads.model.OkUniversalAd
import com.miderex.mangovpn.location.model.AllServers2
import java.lang.reflect.Type
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class MyGsonFactory {

    companion object {

        /**
         * Has no adapters, so the object adapters can parse with it without calling back into
         * themselves. Boolean fields inside those objects get Gson's default handling, not
         * BooleanTypeAdapter.
         */
        private val plainGson: Gson by lazy {
            Gson()
        }

        private val builtGson: Gson by lazy {
            GsonBuilder()
                .registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter())
                .registerTypeAdapter(AllServers2::class.java, AllServersTypeAdapter(plainGson))
                .registerTypeAdapter(OkUniversalAd::class.java, UniversalHarbourAdTypeAdapter(plainGson))
                .create()
        }

        val gson: Gson
            get() = builtGson
    }

    class UniversalHarbourAdTypeAdapter(private val originalGson: Gson) : JsonDeserializer<OkUniversalAd> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): OkUniversalAd {
            // json.toString() turns the element back into text, which the plain instance parses
            // into the full object.
            val okUniversalAd: OkUniversalAd = originalGson.fromJson(json.toString(), UniversalAdTypeToken().type)
            AdHolder(okUniversalAd)
            return okUniversalAd
        }

        private class UniversalAdTypeToken : TypeToken<OkUniversalAd>() {}

        private class AdHolder(val ad: OkUniversalAd)

    }

    class AllServersTypeAdapter(
        private val originalGson: Gson
    ) : JsonDeserializer<AllServers2> {

        override
        fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): AllServers2? {
            // Parses the whole list with the plain instance, so only this method adds the premium
            // flag.
            val servers: AllServers2? = originalGson.fromJson(json.toString(), AllServersTypeToken().type)
            if (servers != null) {
                // Every city in premiumServers is flagged; a null premiumServers list is skipped.
                servers.premiumServers?.forEach { city ->
                    city.isPremium = true
                }
                ServersHolder(servers)
                return servers
            }
            // Reached when the plain parse gives null, for example for a JSON null.
            return null
        }

        private class ServersHolder(
            val servers: AllServers2
        )

        private class AllServersTypeToken : TypeToken<AllServers2>() {}
    }

    class BooleanTypeAdapter : JsonDeserializer<Boolean> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Boolean? {
            // The string check comes before the number check. A string "1" fails both string
            // tests, then asInt parses it to 1 and yields true; 2 or "yes" yield null. Exceptions
            // from asString on objects or arrays are ignored, so those fall through to the number
            // check.
            var str: String? = null
            try {
                str = json.asString
            } catch (e: Exception) {
            }
            if (str == "false") return false
            if (str == "true") return true

            var intVal: Int? = null
            try {
                intVal = json.asInt
            } catch (e: Exception) {
            }
            if (intVal == 0) return false
            if (intVal == 1) return true
            return null
        }

    }

}
