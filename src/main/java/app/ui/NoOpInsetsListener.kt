/*
 * A stateless singleton, so one instance can be set on any number of views at once.
 */
package app.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/** Hands the insets back unchanged, so the view neither consumes nor applies them. */
object NoOpInsetsListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets
}
