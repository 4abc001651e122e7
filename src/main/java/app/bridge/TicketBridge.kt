/*
 * Gives WebView scripts a ticket getter that always returns null.
 */
package app.bridge

import android.webkit.JavascriptInterface

class TicketBridge {
    @JavascriptInterface
    fun getCurrentTicket(): String? {
        return null
    }
}
