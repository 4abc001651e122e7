/*
 * Keeps the feedback form state and sends its text and pictures through FeedbackRepository. Two
 * enable flags are combined into canSubmit whenever either changes. Pictures go out on the IO
 * dispatcher, while the text request runs on the main dispatcher and posts its possibly null
 * response to textResponseLive.
 */
package app.promo

import android.app.Activity
import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.data.AndroidResourceRepository
import com.miderex.mangovpn.slider.model.FeedbackData
import com.miderex.mangovpn.slider.model.FeedbackTextResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class FeedbackViewModel(application: Application,
                        private val feedbackRepository: FeedbackRepository,
                        private val androidResourceRepository: AndroidResourceRepository) : AndroidViewModel(application) {

    private var formEnabled = true
    private var pictureEnabled = true
    val feedbackData = FeedbackData()
    private val pendingPictures = Channel<Uri?>(1)
    val textResponseLive = MutableLiveData<FeedbackTextResponse>()
    val textResponse: MutableLiveData<FeedbackTextResponse> get() = textResponseLive
    val canSubmit = MutableLiveData<Boolean>(false)

    fun requestImage(activity: Activity?, reason: Int) {
        androidResourceRepository.openImagePicker(activity, reason)
    }

    fun takePendingPicture(): Channel<Uri?> {
        // Drops at most one already buffered Uri, since the channel holds one, so a receiver only
        // gets a Uri sent after this call.
        pendingPictures.poll()
        return pendingPictures
    }

    fun setPictureEnabled(value: Boolean) {
        pictureEnabled = value
        // True only when both flags are set; LiveData.value must be set on the main thread.
        canSubmit.value = formEnabled && pictureEnabled
    }

    fun setFormEnabled(value: Boolean) {
        formEnabled = value
        canSubmit.value = formEnabled && pictureEnabled
    }

    fun uploadFeedbackImage(taskId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val pictures = feedbackData.pictures
            for (picture in pictures) {
                feedbackRepository.uploadPicture(taskId, picture.value, picture.key)
            }
            // uploadPicture only queues each upload, so the map empties before the requests
            // finish.
            pictures.clear()
        }
    }

    fun uploadFeedbackText() {
        viewModelScope.launch(Dispatchers.Main) {
            val response = feedbackRepository.uploadFeedbackText(feedbackData)
            textResponseLive.value = response
        }
    }
}
