package app.network2

object Constants {

    /**
     * Mutable and global; defaults to null until something assigns it.
     */
    var name: String? = null

    /**
     * The SDK's API base, the host of ServerConfig's server list; the SDK client is built with it.
     */
    @get:JvmName("initialBaseUrl")
    val baseUrl: String = "https://api.service.example/"

    /**
     * The current base that requests for baseUrl go to: the system property "sdk.base.url" when
     * set (the backend stand-in on 127.0.0.1), else baseUrl.
     */
    fun getBaseUrl(): String = System.getProperty("sdk.base.url") ?: baseUrl

}
