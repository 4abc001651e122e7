/*
 * execute blocks the calling thread until a response arrives, then closes it unread; one lazy
 * client is shared.
 */
package network

import okhttp3.OkHttpClient
import okhttp3.Request

/** Sends a self-served ad's click report: a GET on the creative's tracking URL (`tsource`). */
object AdClickReporter {
    private val client by lazy { OkHttpClient() }

    fun execute(url: String) {
        client.newCall(Request.Builder().url(url).build()).execute().close()
    }
}
