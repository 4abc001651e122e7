package app.promo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.api.FeedbackService
import app.data.Injection
import app.location.LocationRepository
import app.net.ApiUrls
import com.miderex.mangovpn.slider.model.FeedbackData
import com.miderex.mangovpn.slider.model.FeedbackFileResponse
import com.miderex.mangovpn.slider.model.FeedbackTextResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds queued picture uploads and retries each failed one until it has been re-queued three
 * times; text feedback goes out once with no retry.
 */
class FeedbackRepository(private val api: FeedbackService) {

    companion object {
        private var instance : FeedbackRepository? = null
        val TAG: String = FeedbackRepository::class.java.simpleName

        /**
         * Double-checked lazy singleton; the lock is taken on LocationRepository's class object,
         * not this one.
         */
        fun getInstance(): FeedbackRepository {
            if (instance == null) {
                synchronized(LocationRepository::class.java) {
                    if (instance == null) {
                        val api = Injection.serviceLocator[FeedbackService::class.java]
                        instance = FeedbackRepository(api)
                    }
                }
            }
            return instance!!
        }
    }

    private var running = true
    private var current = 0
    private val powerBase = arrayListOf(1, 2, 4, 8)
    // An upload in flight: its attempt count, its request and how to send it again.
    private class PendingUpload(val attempts: Int, val request: Deferred<FeedbackFileResponse?>, val resend: () -> Deferred<FeedbackFileResponse?>)
    private val pendingQueue = ConcurrentLinkedQueue<PendingUpload>()

    private val feedbackUrl = "${ApiUrls.instance.url}/feedback"
    private val uploadUrl = "${ApiUrls.instance.url}/upload"

    init {
        // Re-queues failed uploads; backs off longer while the queue stays empty
        GlobalScope.launch(Dispatchers.IO) {
            while (running) {
                if (pendingQueue.size == 0) {
                    // Steps through powerBase while idle and stops at the last entry, so idle
                    // waits grow 1, 2, 4, then 8 seconds and stay at 8.
                    current = if (current >= powerBase.size - 1) powerBase.size - 1 else current + 1
                    delay(powerBase[current] * 1000L)
                    continue
                }
                // Any queued work resets the idle backoff to the 1-second step.
                current = 0
                val pending = pendingQueue.poll() ?: continue

                // An entry already retried three times is dropped; the loop waits 2 seconds
                // instead of awaiting it.
                if (pending.attempts >= 3) {
                    delay(2000L)
                    continue
                }
                val response = pending.request.await()
                if (response == null || !response.isSuccessful) {
                    // Failures are sent again and go back on the tail with the count raised by
                    // one, behind newer uploads.
                    pendingQueue.add(PendingUpload(pending.attempts + 1, pending.resend(), pending.resend))
                    PendingResponse(response)
                }
            }
        }
    }

    suspend fun uploadPicture(taskId: String, stream: InputStream, fileName: String) {
        // Decode, JPEG compression at quality 50 and the request run at once; any exception
        // becomes a null result, which the retry loop counts as a failure.
        // The picture is read once; a retry sends the same bytes again.
        val scaledStream = ByteArrayOutputStream()
        val send = { GlobalScope.async {
            try {
                if (scaledStream.size() == 0) {
                    val bitmap = BitmapFactory.decodeStream(stream)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, scaledStream)
                }
                val tag = MultipartBody.Part.createFormData("taskid", taskId)
                val body = MultipartBody.Part.createFormData("image", fileName, scaledStream.toByteArray().toRequestBody())
                api.uploadPart(uploadUrl, tag, body)
            } catch (e: Exception) {
                null
            }
        } }
        // Returns as soon as the upload is queued, without waiting for its result.
        pendingQueue.add(PendingUpload(0, send(), send))
    }

    /**
     * Returns null on any exception, so callers cannot tell a network error from an empty reply.
     */
    suspend fun uploadFeedbackText(data: FeedbackData): FeedbackTextResponse? {
        return try {
            api.submitText(feedbackUrl, data.email, data.toSuggestionJson())
        } catch (e: Exception) {
            null
        }
    }
}
