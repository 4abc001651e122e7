package app.net3

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import api.ServerApi
import app.network2.Constants
import carrier.config.DeviceStore
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.headersOf
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class SdkStackTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        // The backend comes first so its URL can go into sdk.base.url. DeviceStore is initialized
        // beforehand because the interceptors may read device data.
        backend = Backend.start()
        DeviceStore.init(ApplicationProvider.getApplicationContext())
        System.setProperty("sdk.base.url", backend.url() + "/")
    }

    @After
    fun stop() {
        // The system property outlives the test, so it is cleared here.
        System.clearProperty("sdk.base.url")
        Backend.stop()
    }

    @Test
    fun serverListOfTheApiHostReachesTheBackendAndIsDecrypted() = runBlocking {
        // The SDK chain as RetrofitProvider builds it, less the pub and logging interceptors.
        val client = OkHttpClient.Builder()
            .addInterceptor(BaseUrlInterceptor(Constants.baseUrl))
            .addInterceptor(HeaderInterceptor(headersOf("User-Agent", "sdk-agent")))
            .addInterceptor(AesDecryptInterceptor())
            .build()
        val api = Retrofit.Builder().client(client).baseUrl(Constants.baseUrl)
            .addConverterFactory(GsonConverterFactory.create(Gson())).build().create(ServerApi::class.java)
        // The full URL argument is the production host. The assertion on requestUris proves
        // BaseUrlInterceptor sent it to the backend with the same path and query.
        val servers = api.getAllServers("https://api.service.example/papp/pa/v3/dist", "pkg", "n")
        // code 0 and a non-empty normal list only parse if AesDecryptInterceptor turned the
        // encrypted body into JSON.
        assertEquals(0, servers.code)
        assertTrue(servers.normalServers!!.isNotEmpty())
        assertTrue(backend.requestUris.last().startsWith("/papp/pa/v3/dist?pkg=pkg&kv=n"))
        // The header is looked up under the spelling "User-agent" as the backend stores it.
        assertEquals(listOf("sdk-agent"), backend.requestHeaders.last()["User-agent"])
    }
}
