/*
 * Collects the UI conversions: dp to pixel sizes from the display metrics, screen dimensions, time
 * and rate text, hashing and the choice of flag image. Most functions are aliases that end in
 * toPx, screenWidth or screenHeight, or AndroidNetHelper's MD5, so changing one of those changes
 * every alias that uses it.
 */
package common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import helper.AndroidNetHelper
import java.util.Locale

/**
 * The dp / screen / formatting helper, imported under several package and class names (see the
 * typealiases beside them).
 */
object ObjectFormatter {

    /**
     * Lets Java callers reach the object as ObjectFormatter.instance.
     */
    @JvmField val instance: ObjectFormatter = this

    /** Picks the image to load for a city flag: the bundled drawable, else the remote URL. */
    val formatter: FlagFormatter get() = FlagFormatter

    object FlagFormatter {
        /**
         * Returns the drawable id when there is one, otherwise the URL string, typed as Any for
         * the image loader.
         */
        fun format(flag: Pair<String, Int?>): Any = flagImage(flag)
    }

    fun toPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    fun convertDpToPixel(context: Context, dp: Float): Float = toPx(context, dp)
    fun toDp(context: Context, px: Float): Float = px / context.resources.displayMetrics.density

    /**
     * Rounds half up for positive sizes: 10 dp at density 2.75 is 27.5 px, and adding 0.5 gives
     * 28.
     */
    fun dpToPx(context: Context, dp: Float): Int = (toPx(context, dp) + 0.5f).toInt()
    fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())
    fun dp(context: Context, dp: Float): Int = dpToPx(context, dp)

    /**
     * Returns 0 when the context or its metrics are missing.
     */
    fun screenWidth(context: Context?): Int = context?.resources?.displayMetrics?.widthPixels ?: 0
    fun screenHeight(context: Context?): Int = context?.resources?.displayMetrics?.heightPixels ?: 0
    fun getScreenWidth(context: Context?): Float = screenWidth(context).toFloat()
    fun getScreenHeight(context: Context?): Float = screenHeight(context).toFloat()

    fun flagImage(flag: Pair<String, Int?>): Any = flag.second ?: flag.first

    /**
     * A null value gives the text "null".
     */
    fun format(value: Any?): String = value.toString()

    /** Milliseconds as "HH:mm:ss". */
    fun formatTime(ms: Long): String =
        String.format(Locale.ENGLISH, "%02d:%02d:%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60)

    /** Bytes per second as "12 B/s", "1.5 KB/s" or "2.3 MB/s". */
    fun formatRate(bytesPerSecond: Long): String = when {
        // 1023 stays in bytes, 1536 gives "1.5 KB/s", and 1,048,576 gives "1.0 MB/s".
        bytesPerSecond < 1024 -> "$bytesPerSecond B/s"
        bytesPerSecond < 1024 * 1024 -> String.format(Locale.ENGLISH, "%.1f KB/s", bytesPerSecond / 1024f)
        else -> String.format(Locale.ENGLISH, "%.1f MB/s", bytesPerSecond / 1024f / 1024f)
    }

    /**
     * The result is the 32-character lower-case MD5 hex of the text.
     */
    fun hash(text: String): String = AndroidNetHelper.hash(text)
    fun formatKey(uuid: String): String = hash(uuid)

    fun createRoundRectDrawable(context: Context, radiusDp: Float, color: String): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = toPx(context, radiusDp)
            // Color.parseColor throws for text it cannot parse, such as hex digits without a
            // leading '#'.
            setColor(Color.parseColor(color))
        }
}
