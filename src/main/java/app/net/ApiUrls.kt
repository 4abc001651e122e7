package app.net

import app.firebase.FirebaseRepository

object ApiUrls {

    val primaryUrl: String
        get() = FirebaseRepository.getInstance().baseFeedbackUrl

    val secondaryUrl: String
        get() = FirebaseRepository.getInstance().baseImgUrl

    val tertiaryUrl: String
        get() = FirebaseRepository.getInstance().baseLogUrl

    private var baseUrl: String? = null

    fun getBaseUrl(): String {
        val remote = FirebaseRepository.getInstance().baseUrl
        val cached = baseUrl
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
                baseUrl = this
            }
        }
    }
}
