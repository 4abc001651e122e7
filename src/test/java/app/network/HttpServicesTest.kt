package app.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import api.RequestService
import api2.LogConfigService
import app.api.FeedbackService
import com.google.gson.Gson
import com.miderex.sdk.Coder
import com.miderex.sdk.connection.model.AllServers2
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.headersOf
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.backend.Backend

// Each service interface against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
class HttpServicesTest {
    private lateinit var backend: Backend
    private lateinit var retrofit: Retrofit

    @Before
    fun start() {
        backend = Backend.start()
        // There is no decrypt interceptor, so encrypted bodies reach the test as sent.
        val client = OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor(headersOf("User-Agent", "test-agent")))
            .build()
        retrofit = Retrofit.Builder().client(client).baseUrl(backend.url() + "/v1/lightsail/")
            .addConverterFactory(GsonConverterFactory.create(Gson())).build()
    }

    @After
    fun stop() = Backend.stop()

    @Test
    fun logConfigThenEncodedLogBlockReachTheBackend() = runBlocking {
        val service = retrofit.create(LogConfigService::class.java)
        // The returned config supplies the host that the log block is posted to.
        val config = service.getLogConfig(backend.url() + "/config/stat.conf")
        val context = ApplicationProvider.getApplicationContext<Application>()
        // As AnalysisRepository.encodeLog: key "nimeid", with head, then URL-safe.
        val block = Coder.encodeSync(context, "{\"type\":\"conn\"}", "nimeid", true)
            .replace("+", "-").replace("/", "_").replace("=", "")
        val sent = retrofit.create(RequestService::class.java).submitBlock(config.host + "/conn", 42L, block)
        assertTrue(sent.isSuccessful)
        // The backend decodes the block and files it by type, so single() also proves exactly one
        // block arrived.
        val stored = backend.logs.single()
        assertEquals("conn", stored.type)
        assertEquals("{\"type\":\"conn\"}", stored.text)
        assertEquals(listOf("test-agent"), backend.requestHeaders.last()["User-agent"])
    }

    @Test
    fun encryptedServerListIsDecryptedByCoder() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val raw = retrofit.create(ResponseApi::class.java)
            .fetch(backend.url() + "/papp/pa/v3/dist?pkg=" + context.packageName + "&kv=n")
        // The raw body is still encrypted, as the content type shows.
        assertEquals("application/lightsail-encrypted", raw.headers()["Content-Type"])
        // The body is trimmed of surrounding whitespace before decoding.
        val json = Coder.decodeAsync(context, raw.body()!!.string().trim(), null).await()
        val servers = Gson().fromJson(json, AllServers2::class.java)
        assertTrue(AllServers2.hasServers(servers))
        // Each server's config is a separately encoded string. The decoded text points at
        // 127.0.0.1.
        val conf = Coder.decodeAsync(context, servers.normalServers!![0].serversList!![0].config, null).await()
        assertTrue(conf!!.contains("\"host\":\"127.0.0.1\""))
    }

    @Test
    fun feedbackTextThenPictureAreStored() = runBlocking {
        val service = retrofit.create(FeedbackService::class.java)
        val base = backend.url() + "/fb"
        val text = service.submitText("$base/feedback", "a@b.example", "{\"suggestion\":\"slow\"}")
        // errno 200 signals success in the body. The taskId returned here ties the picture upload
        // to this feedback.
        assertEquals(200, text.errno)
        val picture = byteArrayOf(1, 2, 3)
        val upload = service.uploadPart(
            "$base/upload",
            MultipartBody.Part.createFormData("taskid", text.taskId!!),
            MultipartBody.Part.createFormData("image", "a.jpg", picture.toRequestBody())
        )
        assertEquals(200, upload.errno)
        // The uploaded bytes are stored as sent under the feedback's task id.
        assertEquals(listOf(1, 2, 3), backend.feedback[text.taskId]!!.pictures.single().map { it.toInt() })
        val unknown = service.uploadPart(
            "$base/upload",
            MultipartBody.Part.createFormData("taskid", "no-such-task"),
            MultipartBody.Part.createFormData("image", "a.jpg", picture.toRequestBody())
        )
        // A task id the backend never issued gets 404. The earlier feedback is left intact.
        assertEquals(404, unknown.errno)
        assertNotNull(backend.feedback[text.taskId]!!.email)
    }
}
