/*
 * Lazy log message holding the HTTP status code of an upload response; it prints "null" when there
 * is no response.
 */
package analysis

import retrofit2.Response as ApiResponse

class UploadLogResultLog(
    /// server result
    private val result: ApiResponse<kotlin.Unit>?
) : Function0<String> {
    override fun invoke(): String {
        return "uploadLog result " + result?.code()
    }
}
