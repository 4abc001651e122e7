/*
 * Styles RemoteViews for custom notifications. applyTitle writes the app name with a title colour,
 * and applyContent sets only a content colour. Both read the night-mode bits on every call, so
 * colours follow a theme switch. Both return the styler so calls chain, and get builds a new one
 * on the application context each time.
 */
package notifications

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.widget.RemoteViews
import com.free.vpn.mango.proxy.unblock.R

/**
 * Fills the title of the app's custom notification layouts and picks text colours that read on
 * the system's notification background (light text in night mode, dark text otherwise).
 */
class NotificationStyler private constructor(private val context: Context) {

    /**
     * Only the night bits of uiMode are compared, so UI_MODE_NIGHT_UNDEFINED counts as day and
     * gets the dark text.
     */
    private val night: Boolean
        get() = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

    fun applyTitle(views: RemoteViews, viewId: Int): NotificationStyler {
        views.setTextViewText(viewId, context.getString(R.string.real_app_name))
        views.setTextColor(viewId, if (night) Color.WHITE else Color.BLACK)
        return this
    }

    fun applyContent(views: RemoteViews, viewId: Int): NotificationStyler {
        views.setTextColor(viewId, if (night) Color.LTGRAY else Color.DKGRAY)
        return this
    }

    companion object {
        fun get(context: Context): NotificationStyler = NotificationStyler(context.applicationContext ?: context)
    }
}
