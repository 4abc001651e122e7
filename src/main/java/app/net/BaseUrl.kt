/*
 * Each call reads ApiUrls anew, so a changed base applies to the next request.
 */
package app.net

/**
 * The API, log and feedback bases of ApiUrls, as ParamsInterceptor reads them.
 */
object BaseUrl {
    fun get() = ApiUrls.getBaseUrl()

    fun log() = ApiUrls.tertiaryUrl

    fun feedback() = ApiUrls.primaryUrl
}
