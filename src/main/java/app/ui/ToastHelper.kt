/*
 * makeRatingToast only builds the Toast; it appears once the caller calls show(), as with any
 * makeText result.
 */
package app.ui

import android.content.Context
import android.widget.Toast
import com.free.vpn.mango.proxy.unblock.R

/** The thank-you toast shown when the user is sent to the store to rate the app. */
object ToastHelper {
    @JvmStatic
    fun makeRatingToast(context: Context): Toast =
        Toast.makeText(context, R.string.rating_toast, Toast.LENGTH_LONG)
}
