/*
 * Initialises NetworkManager against a local backend with the public parameter turned on, then
 * calls the server-list endpoint through the Retrofit instance it builds. The test checks that the
 * parsed answer has code 0. It also checks that the one request the backend saw carried a pub
 * query value whose decoded JSON holds the app's package name. NetworkManager.init must run before
 * getRetrofit, and the After hook stops the backend even when an assertion fails.
 */
package com.miderex.network

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import api.ServerApi
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.converter.gson.GsonConverterFactory
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class NetworkLibraryTest {
    @After
    fun stop() = Backend.stop()

    @Test
    fun requestCarriesPubAndEncryptedAnswerIsDecoded() = runBlocking {
        val backend = Backend.start()
        val context = ApplicationProvider.getApplicationContext<Application>()
        NetworkManager.init(context, OkNetworkConfig.Builder()
            .enablePublicParam(listOf("127.0.0.1"), object : ParamFetcher {
                override fun getInstallChannel(): Flow<String> = flowOf("store")
                override fun getUUid(): Flow<String> = flowOf("u1")
            })
            .setBaseUrl(backend.url() + "/")
            .setConverterFactories(listOf(GsonConverterFactory.create(Gson())))
            .build())
        val servers = NetworkManager.getRetrofit().create(ServerApi::class.java)
            .getAllServers(backend.url() + "/psdk/pa/v3/dist", "pkg", "o")
        assertEquals(0, servers.code)
        // single() also fails the test unless the backend saw exactly one request; the regex takes
        // the pub value up to the next & or the end of the URI.
        val pub = Regex("pub=([^&]+)").find(backend.requestUris.single())!!.groupValues[1]
        // Undoes the encoding in two steps: URL-safe Base64 decode, then XOR of every byte with
        // 0x4C, which is its own inverse, leaving the JSON text.
        val json = String(Base64.decode(pub, Base64.URL_SAFE).map { (it.toInt() xor 0x4C).toByte() }.toByteArray())
        assertTrue(json, json.contains("\"p\":\"${context.packageName}\""))
    }
}
