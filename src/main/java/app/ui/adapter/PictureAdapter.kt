/*
 * Lets a user attach pictures to feedback through a grid of slots, where filled slots show a
 * thumbnail with a remove button and one empty slot shows an add image. The adapter and the
 * feedback view model share state: the pictures list holds the URI and generated name of each
 * slot, and the view model's feedbackData.pictures maps those names to open input streams. Tapping
 * an empty slot suspends in the view model's scope until a picked URI arrives, validates it, then
 * fills the slot and appends a new empty one. Removing a picture drops both entries and rebuilds
 * the list so filled slots come first.
 */
package app.ui.adapter

import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.promo.FeedbackViewModel
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BasePermissionsActivity
import com.miderex.mangovpn.slider.model.Picture
import image.ImageLoader
import kotlinx.coroutines.launch
import util.encode
import java.io.InputStream

/**
 * The pictures list is changed in place by the holders, so whoever supplied it sees every add and
 * remove; maxCount caps how many slots are shown.
 */
class PictureAdapter(
    private val pictures: MutableList<Picture>,
    private val activity: BasePermissionsActivity?,
    private val viewModel: FeedbackViewModel,
    private val parent: RecyclerView,
    private val maxCount: Int,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Used as both width and height of the decoded thumbnail, taken from the item height dimension
     * and truncated to whole pixels.
     */
    private var pictureHeight: Int

    private val comparator = PictureComparator()

    init {
        parent.context.resources.getDimension(R.dimen.feedback_item_suggestion_inner_picture_height)
            .toInt().also {
                pictureHeight = it
            }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PictureViewHolder -> {
                holder.bind(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_pics, parent, false)
                PictureViewHolder(view)
            } else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_pics, parent, false)
                PictureViewHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * With no pictures a single add slot is still shown. Example: maxCount 3 and five entries
     * shows 3 slots, while two entries shows 2.
     */
    override fun getItemCount() = when {
        pictures.isEmpty() -> 1
        pictures.size > maxCount -> maxCount
        else -> pictures.size
    }

    inner class PictureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private var position: Int = 0
        private val pictureView = itemView.findViewById<ImageView>(R.id.iv_feedback_img_1)
        private val removeView = itemView.findViewById<ImageView>(R.id.iv_feedback_img_close_1)

        init {
            pictureView.setOnClickListener(this)
            removeView.setOnClickListener(this)
        }

        fun bind(position: Int) {
            this.position = position
            val data = pictures.getOrNull(position)
            // A slot counts as an add slot when the position lies past the list or its picture has
            // no URI; it then gets the add background and image and its remove button is hidden.
            val loadAdd = data == null || data.data == null
            pictureView.setBackgroundResource(
                if (loadAdd) {
                    R.drawable.bg_feedback_pics_outline_add
                } else R.drawable.bg_feedback_pics_outline
            )
            removeView.visibility = if (loadAdd) View.GONE else View.VISIBLE
            ImageLoader.with(pictureView).asBitmap()
                .load(if (loadAdd) R.drawable.bg_feedback_add_pics else data?.data)
                .centerCrop()
                .listener(object : RequestListener<Bitmap> {
                    override fun onResourceReady(
                        resource: Bitmap,
                        model: Any,
                        target: Target<Bitmap>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // The bitmap is set here directly, and returning true tells the request
                        // the listener has handled the result.
                        pictureView.setImageBitmap(resource)
                        return true
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Returning false leaves failure handling to the normal request path.
                        return false
                    }
                })
                .override(pictureHeight, pictureHeight)
                .into(pictureView)
        }

        override fun onClick(view: View) {
            if (view == pictureView) {
                // click on add picture
                val data = pictures.getOrNull(position)
                // Filled slots ignore taps on the picture; only an empty slot starts a pick.
                if (data?.data != null) return
                viewModel.viewModelScope.launch {
                    // After the image request, receiveUri suspends until a URI arrives, and the
                    // let block skips everything when it is null.
                    viewModel.requestImage(activity, 200).run {
                        viewModel.takePendingPicture().receiveUri()?.let {
                            // Any failure opening the stream becomes null and is reported as an
                            // unexpected error further down.
                            val stream = try {
                                activity?.contentResolver?.openInputStream(it)
                            } catch (_: Exception) {
                                null
                            }

                            data class UriHolder(val uri: Uri)

                            data class StreamHolder(val stream: InputStream?)

                            val uriHolder = UriHolder(it)
                            val streamHolder = StreamHolder(stream)

                            // The content resolver's type is preferred; only when it gives none is
                            // the type looked up from the extension in the URI string.
                            val type = activity?.contentResolver?.getType(uriHolder.uri).run {
                                val extension =
                                    MimeTypeMap.getFileExtensionFromUrl(uriHolder.uri.toString())
                                if (extension != null && this == null) {
                                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                                } else this
                            }

                            // Rejected unless the type is known, starts with image and does not
                            // mention gif, so image/png passes and image/gif fails.
                            if (type == null || !type.startsWith("image") || type.contains("gif")) {
                                Toast.makeText(
                                    activity,
                                    activity?.getString(R.string.feedback_file_type_not_support),
                                    Toast.LENGTH_LONG
                                ).show()
                                return@launch
                            }

                            if (streamHolder.stream == null) {
                                Toast.makeText(
                                    activity,
                                    activity?.getString(R.string.feedback_unexpected_error),
                                    Toast.LENGTH_LONG
                                ).show()
                                return@launch
                            }

                            // pictures above 10 MB are rejected
                            if (streamHolder.stream.available() > 10 * 1024 * 1024) {
                                Toast.makeText(
                                    activity,
                                    activity?.getString(R.string.feedback_photo_too_big_error),
                                    Toast.LENGTH_LONG
                                ).show()
                                return@launch
                            }

                            // The same URI always gives the same hash, so repeated picks of one
                            // picture get one name. Example: type image/jpeg gives the encoded
                            // hash followed by .jpeg.
                            val name =
                                "${uriHolder.uri.hashCode().encode()}.${type.substringAfter("/")}"

                            // A name already in the map means the picture is attached, so the pick
                            // is dropped with a short toast.
                            if (viewModel.feedbackData.pictures[name] != null) {
                                Toast.makeText(
                                    activity,
                                    activity?.getString(R.string.feedback_picture_already_exit),
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@launch
                            }

                            // The open stream goes into the map under its name; removing the slot
                            // later removes it by the same key.
                            viewModel.feedbackData.pictures[name] = streamHolder.stream

                            pictures.getOrNull(position)?.data = it
                            pictures.getOrNull(position)?.name = name
                            // Example: maxCount 3 and list [A, empty] with the empty slot filled
                            // gives count 2, so an empty slot is appended, making 3.
                            if (itemCount < maxCount) pictures.add(Picture(null))
                            notifyDataSetChanged()
                        }
                    }
                }
            } else {
                // click on remove picture
                val name = pictures.getOrNull(position)?.name
                // The slot is cleared before the map entry goes, using the name read just above.
                pictures.getOrNull(position)?.data = null
                pictures.getOrNull(position)?.name = null
                viewModel.feedbackData.pictures.remove(name)
                // Keeps filled pictures, adds one empty slot, then sorts. Example: [A, B, empty]
                // after removing A becomes [B, empty].
                pictures.filter { it.data != null }
                    .plus(Picture(null)).toList().also {
                        pictures.clear()
                        pictures.addAll(it)
                    }.sortedWith(comparator).also {
                        pictures.clear()
                        pictures.addAll(it)
                    }
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Orders pictures with a URI before those without. Two filled pictures compare by URI, and two
     * empty ones count as equal.
     */
    class PictureComparator : Comparator<Picture> {
        override fun compare(o1: Picture?, o2: Picture?): Int {
            return when {
                o1?.data != null && o2?.data == null -> -1
                o1?.data == null && o2?.data != null -> 1
                else -> o1?.data?.compareTo(o2?.data) ?: 0
            }
        }
    }
}

/** The next picked picture, null when the pick was cancelled. */
private suspend fun kotlinx.coroutines.channels.Channel<Uri?>.receiveUri(): Uri? = receive()
