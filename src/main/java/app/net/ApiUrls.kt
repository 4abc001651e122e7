package app.net

import app.firebase.FirebaseRepository

object ApiUrls {

    // Callers reach the members through ApiUrls.instance.
    val instance get() = this

    // base_url with "/" appended, as the property callers read.
    @get:JvmName("baseUrlValue")
    val baseUrl: String
        get() = getBaseUrl()

    // The feedback base, which callers read as url.
    val url: String
        get() = primaryUrl

    val primaryUrl: String
        get() = FirebaseRepository.getInstance().baseFeedbackUrl

    val secondaryUrl: String
        get() = FirebaseRepository.getInstance().baseImgUrl

    val tertiaryUrl: String
        get() = FirebaseRepository.getInstance().baseLogUrl

    private var cachedBaseUrl: String? = null

    fun getBaseUrl(): String {
        val remote = FirebaseRepository.getInstance().baseUrl
        val cached = cachedBaseUrl
        // The cached value is reused only while it still begins with the current remote base URL,
        // so a changed remote value rebuilds it.
        return if (cached != null && cached.startsWith(remote)) {
            cached
        } else {
            buildString {
                append(remote)
                if (!endsWith("/")) {
                    append("/")
                }
            }.apply {
                cachedBaseUrl = this
            }
        }
    }
}
