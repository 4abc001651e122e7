/*
 * Declares feedback upload calls that take the url at each call. One is a multipart post of a task
 * id part and an image part. The other is a form post of an optional email and the suggestion
 * text.
 */
package app.api

import com.miderex.mangovpn.slider.model.FeedbackFileResponse
import com.miderex.mangovpn.slider.model.FeedbackTextResponse
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface FeedbackService {
    @Multipart
    @POST
    suspend fun uploadPart(
        @Url url: String,
        @Part taskId: MultipartBody.Part,
        @Part image: MultipartBody.Part,
    ): FeedbackFileResponse

    /**
     * Retrofit leaves a null email field out of the form.
     */
    @FormUrlEncoded
    @POST
    suspend fun submitText(
        @Url url: String,
        @Field("email") email: String?,
        @Field("suggestion") suggestion: String,
    ): FeedbackTextResponse
}
