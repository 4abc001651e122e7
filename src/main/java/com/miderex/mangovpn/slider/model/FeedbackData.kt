/*
 * Holds a feedback form's option, email, suggestion and picture streams; toSuggestionJson
 * serializes option and suggestion, plus the selected server's details, through the shared Gson
 * instance and leaves email and pictures out.
 */
package com.miderex.mangovpn.slider.model

import androidx.annotation.Keep
import app.data.MemoryDataProvider
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

@Keep
data class FeedbackData(
    var option: Int? = null,
    var email: String? = null,
    var suggestion: String? = null,
    var pictures: ConcurrentHashMap<String, InputStream> = ConcurrentHashMap()
) {
    fun toSuggestionJson(): String {
        // With no selected server, vid, cityName and nation become empty strings.
        val server = MemoryDataProvider.getSelectedServer()
        return MemoryDataProvider.getGson().toJson(
            mapOf(
                "option" to option,
                "suggestion" to suggestion,
                "ip" to "",
                "vid" to (server?.serverId ?: ""),
                "cityName" to (server?.cityName ?: ""),
                "nation" to (server?.nation ?: ""),
            )
        )
    }
}
