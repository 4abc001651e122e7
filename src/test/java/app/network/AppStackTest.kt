/*
 * Starts a Backend server for each test and sends requests through the app's OkHttp pieces. One
 * test checks that requests gain a pub query and a browser-like User-agent, that the dist reply is
 * JSON that parses to a server list, and that the dist request has no pub. Another checks that
 * BaseUrlInterceptor reads the remote config base_url when a request runs. The last checks that
 * ProtectedSocketFactory binds a socket to a network only when its host is in SocketAllowList.
 */
package app.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.net.ApiUrls
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miderex.sdk.connection.model.AllServers2
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import com.miderex.mangovpn.AppApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import stubs.backend.Backend

// The app's own stack (app.network.Retrofit's client) against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
class AppStackTest {
    private val backend = Backend.start()

    @After
    fun stop() = Backend.stop()

    @Test
    fun requestCarriesPubAndUserAgentAndEncryptedAnswerIsDecrypted() {
        // base_url must point at the local server before the client is created and used.
        FirebaseRemoteConfig.setValue("base_url", backend.url() + "/papp/")
        val client = Retrofit.createHttpClient()
        client.newCall(Request.Builder().url(backend.url() + "/papp/v1/check").build()).execute().close()
        assertTrue(backend.requestUris.last(), backend.requestUris.last().contains("pub="))
        // The header lookup returns a list of values, and single() asserts that exactly one
        // User-agent was sent.
        assertTrue(backend.requestHeaders.last()["User-agent"]!!.single().startsWith("Mozilla/5.0"))

        val dist = client.newCall(Request.Builder().url(backend.url() + "/papp/pa/v3/dist?kv=n&pkg=" + ApplicationProvider.getApplicationContext<Context>().packageName).build()).execute()
        assertEquals("application/json;charset=utf-8", dist.header("Content-Type"))
        // The body is parsed with Gson into AllServers2, and hasServers confirms that the decoded
        // list is not empty.
        assertTrue(AllServers2.hasServers(Gson().fromJson(dist.body!!.string(), AllServers2::class.java)))
        // the server list goes without "pub"
        assertTrue(!backend.requestUris.last().contains("pub="))
    }

    @Test
    fun baseUrlSwapKeepsSchemeHostPortAndPath() {
        FirebaseRemoteConfig.setValue("base_url", "http://old.invalid/api/")
        // The interceptor is built while base_url still names the old host, and the value is
        // changed only afterwards.
        val client = OkHttpClient.Builder().addInterceptor(BaseUrlInterceptor(ApiUrls.instance.baseUrl)).build()
        FirebaseRemoteConfig.setValue("base_url", backend.url() + "/v2/")
        client.newCall(Request.Builder().url("http://old.invalid/api/users?x=1").build()).execute().close()
        assertEquals("/v2/users?x=1", backend.requestUris.last())
    }

    @Test
    fun socketsWithTheirEndpointAreBoundOutsideTheVpnOnlyForAllowedHosts() {
        // Port 0 gives a free port, so createSocket has a listening endpoint to connect to; use
        // closes the server afterwards.
        ServerSocket(0).use { server ->
            fun bound(host: String) = ProtectedSocketFactory.getInstance().createSocket(host, server.localPort).use { socket ->
                AppApplication.connectivityManager!!.allNetworks.any { shadowOf(it).isSocketBound(socket) }
            }
            assertFalse(bound("127.0.0.2"))
            SocketAllowList.allowedHosts.add("127.0.0.3")
            try {
                assertTrue(bound("127.0.0.3"))
            } finally {
                // The allowlist is shared, so the added host is removed even when the assertion
                // fails.
                SocketAllowList.allowedHosts.remove("127.0.0.3")
            }
        }
    }
}
